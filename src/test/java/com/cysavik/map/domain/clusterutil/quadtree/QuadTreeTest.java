package com.cysavik.map.domain.clusterutil.quadtree;

import static org.junit.Assert.assertEquals;

import com.cysavik.map.domain.clusterutil.geometry.Bounds;
import com.cysavik.map.domain.clusterutil.geometry.Point;

import org.junit.Test;

import java.util.HashSet;
import java.util.Set;

/** The city-tour pin clustering looks pins up by region in this tree. */
public class QuadTreeTest {

    private static final class Pin implements QuadTree.Item {
        final Point point;

        Pin(double x, double y) {
            point = new Point(x, y);
        }

        @Override
        public Point getPoint() {
            return point;
        }
    }

    @Test
    public void regionQueryFindsExactlyThePinsInsideAfterTheTreeSplits() {
        QuadTree<Pin> tree = new QuadTree<>();
        Set<Pin> expected = new HashSet<>();
        // 100 pins on a 10x10 grid: more than one node holds, so the tree splits
        for (int i = 0; i < 10; i++) {
            for (int j = 0; j < 10; j++) {
                Pin pin = new Pin(0.05 + i * 0.1, 0.05 + j * 0.1);
                tree.insert(pin.point.x, pin.point.y, pin);
                if (pin.point.x < 0.3 && pin.point.y > 0.7) expected.add(pin);
            }
        }
        Set<Pin> found = new HashSet<>();
        tree.query(new Bounds(0.0, 0.3, 0.7, 1.0), found);
        assertEquals(expected, found);
        assertEquals(9, found.size());
    }
}
