/*
 * Checks AvlTree against a Vector of the ids it should hold. A seeded random run of inserts and
 * removals asserts after every step that each expected id is found and each removed one is gone.
 * It then checks a logarithmic height bound and that collect followed by dequeue gives the ids in
 * strictly rising order. A second test expects removing an absent id to throw.
 */
import static org.junit.Assert.*;

import java.util.NoSuchElementException;
import java.util.Random;
import java.util.Vector;

import org.junit.Test;

public class AvlTreeTest {

    /**
     * A minimal Identifiable whose id is its only content, enough for the tree to key on.
     */
    private static final class Entry implements Identifiable {
        private final int id;

        Entry(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }
    }

    /**
     * Counts the nodes on the longest root-to-leaf path; an empty tree has height 0.
     */
    private static int height(TreeNode node) {
        return node == null ? 0 : 1 + Math.max(height(node.left), height(node.right));
    }

    @Test
    public void everyIdStaysFindableThroughInsertsAndRemovals() {
        // The fixed seed makes the 2000 steps repeat the same way on every run.
        Random random = new Random(7);
        AvlTree tree = new AvlTree();
        Vector ids = new Vector();
        for (int step = 0; step < 2000; step++) {
            // About one step in three removes a random held id; the others insert.
            if (ids.size() > 0 && random.nextInt(3) == 0) {
                Integer id = (Integer) ids.elementAt(random.nextInt(ids.size()));
                tree.remove(id.intValue());
                ids.removeElement(id);
                assertNull(tree.find(id.intValue()));
            } else {
                int id = random.nextInt(100000);
                // Ids already in the tree are skipped, so the Vector and the tree hold each id
                // once.
                if (tree.find(id) == null) {
                    tree.insert(new Entry(id));
                    ids.addElement(new Integer(id));
                }
            }
            for (int i = 0; i < ids.size(); i++) {
                int id = ((Integer) ids.elementAt(i)).intValue();
                assertEquals(id, tree.find(id).item.getId());
            }
        }
        // balanced: the height stays logarithmic
        assertTrue(height(tree.root) <= 2 * (32 - Integer.numberOfLeadingZeros(ids.size() + 1)));
        // collect and dequeue walk it in order
        tree.collect(tree.root);
        // Starting below every int lets the first dequeued id pass the strict comparison.
        int last = Integer.MIN_VALUE;
        int count = 0;
        TreeNode node;
        while ((node = tree.dequeue()) != null) {
            assertTrue(node.item.getId() > last);
            last = node.item.getId();
            count++;
        }
        // A matching count shows dequeue gave every node exactly once.
        assertEquals(ids.size(), count);
    }

    @Test(expected = NoSuchElementException.class)
    public void removingAMissingIdIsRefused() {
        AvlTree tree = new AvlTree();
        tree.insert(new Entry(1));
        tree.remove(2);
    }
}
