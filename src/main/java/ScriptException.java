/******** definicion de excepciones *******/
public final class ScriptException extends Exception {
	public Throwable cause;
	public ScriptException(String message,XmlReader reader,Throwable cause) {
		// Joins the message, reader position and cause, leaving out any part that is null.
		super(((message==null)?"":message+" ")+
				((reader==null)?"":"(position:"+reader.getPosition()+") ")+
				((cause==null)?"":"caused by: "+cause));
		this.cause=cause;
	}
	public void printStackTrace(){
		if (cause==null)
			super.printStackTrace();
		else{
			// Holding System.err keeps this line and the cause's trace together.
			synchronized(System.err){
				System.err.println(super.getMessage()+"; nested exception is:");
				cause.printStackTrace();
			}
		}
	}
}
