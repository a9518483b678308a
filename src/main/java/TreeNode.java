// Rebalancing rotations; color holds the node's balance factor (-1, 0 or 1).
public final class TreeNode {
   public Identifiable item;
   public TreeNode parent;
   public int color;
   public TreeNode left;
   public TreeNode right;

   public TreeNode(Identifiable item) {
      this.item = item;
      this.parent = null;
      this.left = null;
      this.right = null;
      this.color = 0;
   }

   /**
    * Lifts the right child above this node and returns it as the new subtree root; the caller must
    * link it to the former parent, since pivot.parent is not reassigned here.
    */
   public final TreeNode rotateLeft() {
      TreeNode pivot = this.right;
      TreeNode top = pivot.parent;
      top.right = pivot.left;
      if (top.right != null) {
         top.right.parent = top;
      }

      pivot.left = top;
      if (pivot.left != null) {
         top.parent = pivot;
      }

      // A right-heavy pivot (1) leaves both nodes balanced; a balanced pivot (0) leaves top
      // right-heavy and pivot left-heavy.
      if (pivot.color == 1) {
         top.color = 0;
         pivot.color = 0;
      } else {
         top.color = 1;
         pivot.color = -1;
      }

      return pivot;
   }

   /**
    * Mirror of rotateLeft: the left child becomes the subtree root, and -1 marks the heavy side.
    */
   public final TreeNode rotateRight() {
      TreeNode pivot = this.left;
      TreeNode top = pivot.parent;
      top.left = pivot.right;
      if (top.left != null) {
         top.left.parent = top;
      }

      pivot.right = top;
      if (pivot.right != null) {
         top.parent = pivot;
      }

      if (pivot.color == -1) {
         top.color = 0;
         pivot.color = 0;
      } else {
         top.color = -1;
         pivot.color = 1;
      }

      return pivot;
   }

   /**
    * Double rotation for a right child that leans left: that child's left node, middle, becomes
    * the subtree root, with this node on its left and the child on its right.
    */
   public final TreeNode rotateLeftRight() {
      TreeNode child = this.right;
      TreeNode top = child.parent;
      TreeNode middle = child.left;
      top.right = middle.left;
      if (top.right != null) {
         top.right.parent = top;
      }

      child.left = middle.right;
      if (child.left != null) {
         child.left.parent = child;
      }

      // The new factors depend on which side of middle was taller: middle -1 gives top 0 and child
      // 1, and middle 1 gives top -1 and child 0; middle always ends at 0.
      if (middle.color == -1) {
         top.color = 0;
         child.color = 1;
      } else if (middle.color == 0) {
         top.color = 0;
         child.color = 0;
      } else {
         top.color = -1;
         child.color = 0;
      }

      middle.left = top;
      top.parent = middle;
      middle.right = child;
      child.parent = middle;
      middle.color = 0;
      return middle;
   }

   /**
    * Mirror of rotateLeftRight for a left child that leans right, with the child ending on the
    * left of middle.
    */
   public final TreeNode rotateRightLeft() {
      TreeNode child = this.left;
      TreeNode top = child.parent;
      TreeNode middle = child.right;
      top.left = middle.right;
      if (top.left != null) {
         top.left.parent = top;
      }

      child.right = middle.left;
      if (child.right != null) {
         child.right.parent = child;
      }

      if (middle.color == -1) {
         child.color = 0;
         top.color = 1;
      } else if (middle.color == 0) {
         child.color = 0;
         top.color = 0;
      } else {
         child.color = -1;
         top.color = 0;
      }

      middle.left = child;
      child.parent = middle;
      middle.right = top;
      top.parent = middle;
      middle.color = 0;
      return middle;
   }
}
