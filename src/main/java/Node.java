/*
 * Holds an integer key, label, kind and an array copied from a Vector; the key serves as the
 * Identifiable id.
 */
import java.util.Vector;

//Clase que define el tipo de dato Nodo
public final class Node
    implements Identifiable
{
    public int key;
    public String label;
    public Object items[];
    public int kind;

    public Node(int i, String s, Vector vector, int j)
    {
        key = i;
        // Sized to the vector first, because copyInto needs room for every element.
        items = new Object[vector.size()];
        label = s;
        kind = j;
        vector.copyInto(items);
    }

    public final int getId()
    {
        return key;
    }
}
