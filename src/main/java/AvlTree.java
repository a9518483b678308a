import java.util.NoSuchElementException;
import java.util.Vector;

public final class AvlTree {
    /**
     * Null for an empty tree; rotations and removals reassign it when the top node changes.
     */
    public TreeNode root = null;
    /**
     * FIFO queue filled by collect and drained by dequeue, kept across calls, so anything left in
     * it is handed out by later dequeues.
     */
    private Vector pending = new Vector();

    public final TreeNode find(int id) {
        return findNode(root, id);
    }

    /**
     * Standard binary-search descent by id, returning null when the id is absent.
     */
    private static TreeNode findNode(TreeNode node, int id) {
        while (node != null && id != node.item.getId()) {
            node = id < node.item.getId() ? node.left : node.right;
        }
        return node;
    }

    private static TreeNode leftmost(TreeNode node) {
        while (node.left != null) {
            node = node.left;
        }
        return node;
    }

    /**
     * Returns the next node in id order: the leftmost node of the right subtree if there is one,
     * otherwise the first ancestor reached from a left child, or null for the largest node.
     */
    private TreeNode successor(TreeNode node) {
        TreeNode processed;
        if (node.right != null) {
            return leftmost(node.right);
        }
        while ((processed = node.parent) != null && node == processed.right) {
            node = processed;
        }
        return processed;
    }

    /**
     * The color field serves as a balance factor: a left child lowers its parent's value by one
     * and a right child raises it. Climbing stops when a parent reaches 0, since its height did
     * not grow, or after one rotation at ±2. For example, inserting ids 1, 2, 3 leaves node 1 at 2
     * with right child 2 at 1, which selects rotateLeft.
     */
    private void fixAfterInsert(TreeNode node) {
        TreeNode parent;
        boolean adjusted = false;
        while (node != null && !adjusted) {
            // Reaching the root with no parent sets node to null, ending the loop.
            if ((parent = node.parent) == null) {
                node = node.parent;
                continue;
            }
            if (parent.left == node) {
                parent.color--;
                if (parent.color == 0) {
                    adjusted = true;
                }
            } else if (parent.right == node) {
                parent.color++;
                if (parent.color == 0) {
                    adjusted = true;
                }
            }
            TreeNode grandParent = node.parent.parent;
            node = node.parent;
            if (node.color != -2 && node.color != 2) continue;
            adjusted = true;
            // The rotation is chosen from the signs of the node and of its heavier child; its
            // result is treated as the new subtree root and linked back below the grandparent
            // captured before the rotation.
            TreeNode newNode = node.color == -2 && node.left.color == -1 ? node.rotateRight() : (node.color == -2 && node.left.color == 1 ? node.rotateRightLeft() : (node.color == 2 && node.right.color == 1 ? node.rotateLeft() : node.rotateLeftRight()));
            TreeNode grandParentLocal = grandParent;
            if (grandParentLocal == null) {
                root = newNode;
                parent = null;
            } else {
                if (grandParentLocal.left == node) {
                    grandParentLocal.left = newNode;
                } else {
                    grandParentLocal.right = newNode;
                }
                parent = grandParentLocal;
            }
            newNode.parent = parent;
        }
    }

    /**
     * Called after the parent's balance was already adjusted for a removal. A value of ±1 means
     * the subtree height is unchanged, so climbing stops; 0 means the height shrank, so the next
     * parent is adjusted.
     */
    private void fixAfterRemove(TreeNode node) {
        TreeNode parent;
        boolean adjusted = false;
        for (; node != null && !adjusted && (node.color != -1 && node.color != 1); node = parent) {
            parent = node.parent;
            if (node.color == -2 || node.color == 2) {
                TreeNode newNode = node.color == -2 && node.left.color != 1 ? node.rotateRight() : (node.color == -2 && node.left.color == 1 ? node.rotateRightLeft() : (node.color == 2 && node.right.color != -1 ? node.rotateLeft() : node.rotateLeftRight()));
                TreeNode grandParent = parent;
                // A rotated subtree that ends at ±1 kept its height, so nothing above it changes.
                if (newNode.color == -1 || newNode.color == 1) {
                    adjusted = true;
                }
                if (grandParent == null) {
                    root = newNode;
                    newNode.parent = null;
                    continue;
                }
                if (grandParent.left == node) {
                    grandParent.left = newNode;
                    newNode.parent = grandParent;
                    if (adjusted) continue;
                    // The grandparent's left side got shorter, so its balance moves toward the
                    // right.
                    grandParent.color++;
                    continue;
                }
                grandParent.right = newNode;
                newNode.parent = grandParent;
                if (adjusted) continue;
                grandParent.color--;
                continue;
            }
            if (parent == null) continue;
            if (parent.left == node) {
                parent.color++;
                continue;
            }
            parent.color--;
        }
    }

    /**
     * Returns the created node so callers can later pass it to removeNode without a lookup.
     */
    public final TreeNode insert(Identifiable item) {
        TreeNode result = new TreeNode(item);
        attach(result);
        return result;
    }

    private void attach(TreeNode node) {
        TreeNode parent = null;
        TreeNode current = root;
        while (current != null) {
            TreeNode child = current;
            parent = child;
            // Equal ids go left, so duplicates are accepted and placed before existing equal
            // nodes.
            current = node.item.getId() <= child.item.getId() ? child.left : child.right;
        }
        node.parent = parent;
        if (parent == null) {
            root = node;
        } else if (node.item.getId() <= parent.item.getId()) {
            parent.left = node;
        } else {
            parent.right = node;
        }
        fixAfterInsert(node);
    }

    /**
     * Unlike find, a missing id is reported by throwing rather than by returning null.
     */
    public final void remove(int id) {
        TreeNode found;
        if ((found = findNode(root, id)) != null) {
            removeNode(found);
        } else {
            throw new NoSuchElementException("Not Found");
        }
    }

    /**
     * An in-order snapshot is queued first so removals do not disturb the traversal; each queued
     * node is then removed individually with rebalancing.
     */
    public final void clear() {
        collect(root);
        TreeNode node;
        while ((node = dequeue()) != null) {
            removeNode(node);
        }
    }

    public final void removeNode(TreeNode node) {
        if (node == null) {
            throw new NoSuchElementException("empty node");
        }
        // At most one child: that child, or null, takes the node's place, and the removed side
        // lowers the parent's height on that side.
        if (node.left == null || node.right == null) {
            TreeNode replacement = node.left == null ? node.right : node.left;
            if (replacement != null) {
                replacement.parent = node.parent;
            }
            if (root == node) {
                root = replacement;
            } else {
                if (node == node.parent.left) {
                    node.parent.left = replacement;
                    node.parent.color++;
                } else {
                    node.parent.right = replacement;
                    node.parent.color--;
                }
            }
            // node.parent still refers to the former parent, so rebalancing starts there.
            fixAfterRemove(node.parent);
        } else {
            // With two children the successor is the leftmost node of the right subtree and has no
            // left child, so it is first removed through the simple case, then placed where this
            // node was, taking over its children and balance.
            TreeNode successor = successor(node);
            removeNode(successor);
            successor.left = node.left;
            successor.right = node.right;
            successor.color = node.color;
            if (successor.left != null) {
                successor.left.parent = successor;
            }
            if (successor.right != null) {
                successor.right.parent = successor;
            }
            if (successor != null) {
                successor.parent = node.parent;
            }
            if (root == node) {
                root = successor;
            } else if (node == node.parent.left) {
                node.parent.left = successor;
            } else {
                node.parent.right = successor;
            }
        }
    }

    /**
     * In-order traversal, so nodes are queued in ascending id order.
     */
    public final void collect(TreeNode node) {
        if (node != null) {
            collect(node.left);
            enqueue(node);
            collect(node.right);
        }
    }

    private void enqueue(TreeNode node) {
        pending.addElement(node);
    }

    /**
     * Returns null once the queue is empty, which ends the loop in clear.
     */
    public final TreeNode dequeue() {
        TreeNode result = null;
        if (pending.size() != 0) {
            result = (TreeNode)pending.firstElement();
            pending.removeElementAt(0);
        }
        return result;
    }
}
