package com.cysavik.map.domain.clusterutil.quadtree;

import com.cysavik.map.domain.clusterutil.geometry.Bounds;
import com.cysavik.map.domain.clusterutil.geometry.Point;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A quad tree which tracks items with a given point
 *
 * @param <T> the item type
 */
public final class QuadTree<T extends QuadTree.Item> {

    /**
     * The max number of items to store in a node before splitting into subtrees
     */
    private static final int            MAX_ITEMS_PER_NODE = 50;
    /**
     * The max depth at which a node may still be split
     */
    private static final int            MAX_DEPTH          = 40;
    /**
     * The bounds within which this quad tree subdivides
     */
    public final         Bounds         bounds;
    /**
     * Children of this quad tree, if it has been split
     */
    public               List<QuadTree<T>> children           = null;
    /**
     * Items at this node in the quad tree
     */
    public List<T> items;
    /**
     * The depth of this tree
     */
    private final int depth;

    /**
     * Root nodes start at depth 0, and every split adds 1, up to MAX_DEPTH.
     */
    private QuadTree(final Bounds bounds, final int depth) {
        this.bounds = bounds;
        this.depth = depth;
    }

    /**
     * Creates a root quad tree covering the unit square.
     */
    public QuadTree() {
        this(new Bounds(0.0, 1.0, 0.0, 1.0));
    }

    private QuadTree(final Bounds bounds) {
        this(bounds, 0);
    }

    private QuadTree(double minX, double maxX, double minY, double maxY, final int depth) {
        this(new Bounds(minX, maxX, minY, maxY), depth);
    }

    /**
     * Inserts an item into the quad tree based on its location
     *
     * @param x    x
     * @param y    y
     * @param item the item
     */
    public final void insert(final double x, final double y, final T item) {
        QuadTree<T> tree = this;

        // Walk down to the leaf whose quadrant holds the point. A point exactly on midX or midY
        // goes to the higher half. A point outside the bounds is not rejected; it lands in the
        // edge quadrant on its side.
        while (tree.children != null) {
            if (y < tree.bounds.midY) {
                if (x < tree.bounds.midX) {
                    // Child indices must match the order subdivide() adds them: 0 low x/low y, 1
                    // high x/low y, 2 low x/high y, 3 high x/high y.
                    tree = tree.children.get(0);
                } else {
                    tree = tree.children.get(1);
                }
            } else {
                if (x < tree.bounds.midX) {
                    tree = tree.children.get(2);
                } else {
                    tree = tree.children.get(3);
                }
            }
        }

        if (tree.items == null) {
            tree.items = new ArrayList<>();
        }
        tree.items.add(item);
        // A leaf splits when its 51st item arrives. At depth 40 it never splits, so many identical
        // points just grow that leaf's list.
        if (tree.items.size() > MAX_ITEMS_PER_NODE && tree.depth < MAX_DEPTH) {
            tree.subdivide();
        }
    }

    /**
     * A node holds either children or items, never both; this turns a leaf into an internal node.
     */
    private void subdivide() {
        children = new ArrayList<>(4);
        children.add(new QuadTree<T>(bounds.minX, bounds.midX, bounds.minY, bounds.midY, depth + 1));
        children.add(new QuadTree<T>(bounds.midX, bounds.maxX, bounds.minY, bounds.midY, depth + 1));
        children.add(new QuadTree<T>(bounds.minX, bounds.midX, bounds.midY, bounds.maxY, depth + 1));
        children.add(new QuadTree<T>(bounds.midX, bounds.maxX, bounds.midY, bounds.maxY, depth + 1));

        // re-insert the items into the children
        List<T> oldItems = items;
        // Items must be cleared before re-inserting, so that insert() descends into the new
        // children. Re-insertion uses getPoint(), so it should match the x and y first passed to
        // insert().
        items = null;
        for (T item : oldItems) {
            insert(item.getPoint().x, item.getPoint().y, item);
        }
    }

    /**
     * Gets the items inside this region
     *
     * @param bounds  the desired search region
     * @param results the list to fill with the results
     */
    public final void query(final Bounds bounds, final Collection<T> results) {
        // The comparisons are strict, so regions that only touch along an edge count as disjoint
        // and are skipped.
        boolean intersects = bounds.minX < this.bounds.maxX && this.bounds.minX < bounds.maxX
                && bounds.minY < this.bounds.maxY && this.bounds.minY < bounds.maxY;
        if (!intersects) {
            return;
        }

        if (children != null) {
            for (QuadTree<T> child : children) {
                child.query(bounds, results);
            }
        } else if (items != null) {
            boolean fullyIn =
                    this.bounds.minX >= bounds.minX && this.bounds.maxX <= bounds.maxX && this.bounds.minY >=
                            bounds.minY
                            && this.bounds.maxY <= bounds.maxY;

            // When the whole leaf lies inside the search region, all its items are added without
            // testing each point.
            if (fullyIn) {
                results.addAll(items);
                return;
            }

            for (T item : items) {
                Point point = item.getPoint();
                if (bounds.contains(point.x, point.y)) {
                    results.add(item);
                }
            }
        }
    }

    /**
     * Something with a position in the quad tree
     */
    public interface Item {
        Point getPoint();
    }

}
