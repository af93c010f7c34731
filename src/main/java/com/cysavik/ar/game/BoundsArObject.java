/*
 * Model instance that measures its model once at construction: the bounding boxes of all its nodes
 * are merged into one box, and its center, dimensions and half-diagonal radius are kept. update
 * and resetTransform copy a separately held base matrix back into the instance transform.
 * copyAnimations rebinds animations from another source to this instance's nodes by node id,
 * sharing or deep-copying the keyframes. Most ArItem hooks do nothing or return false, and
 * isInteractive reports the hidden flag.
 */
package com.cysavik.ar.game;

import com.badlogic.gdx.graphics.g3d.Model;
import com.badlogic.gdx.graphics.g3d.model.Animation;
import com.badlogic.gdx.graphics.g3d.model.Node;
import com.badlogic.gdx.graphics.g3d.model.NodeAnimation;
import com.badlogic.gdx.graphics.g3d.model.NodeKeyframe;
import com.badlogic.gdx.math.Quaternion;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.BoundingBox;

public final class BoundsArObject extends com.badlogic.gdx.graphics.g3d.ModelInstance implements ArItem {
    /**
     * Scratch box shared by every instance; each constructor resets it with inf before extending
     * it, so its contents only matter during a constructor.
     */
    private static final BoundingBox sharedBounds = new BoundingBox();

    public final Vector3 center = new Vector3();
    public final Vector3 dimensions = new Vector3();
    public final float radius;
    public final Vector3 tmpPosition = new Vector3();
    boolean hidden;
    public final Matrix4 baseTransform = new Matrix4();

    public BoundsArObject(Model prototype) {
        super(prototype);
        sharedBounds.inf();
        int batchSize = nodes.size;
        for (int i = 0; i < batchSize; i++) {
            nodes.get(i).extendBoundingBox(sharedBounds);
        }
        sharedBounds.getCenter(center);
        sharedBounds.getDimensions(dimensions);
        // Half the box diagonal, e.g. dimensions (2, 2, 1) give length 3 and radius 1.5.
        radius = dimensions.len() / 2;
        new StringBuilder("center ").append(center.toString()).append(" radius ").append(radius);
    }

    @Override
    public boolean isInteractive() {
        return hidden;
    }

    @Override
    public Matrix4 getBaseTransform() {
        return baseTransform;
    }

    @Override
    public float getRadius() {
        // Scales by the X scale only, e.g. radius 1.5 at scale 0.1 gives 0.15; this matches the
        // true size only when scaling is uniform.
        return radius * transform.getScaleX();
    }

    @Override
    public final Vector3 getPosition() {
        // Reuses tmpPosition, so callers get the same vector each time and it is overwritten by
        // the next call.
        return transform.getTranslation(tmpPosition);
    }

    @Override
    public final Matrix4 getTransform() {
        return transform;
    }

    @Override
    public void setActive(boolean active) {

    }

    @Override
    public boolean isActive() {
        return false;
    }

    @Override
    public boolean isVisible() {
        return false;
    }

    @Override
    public void onSelected() {

    }

    @Override
    public boolean isLocked() {
        return false;
    }

    @Override
    public void releaseItem() {

    }

    @Override
    public void applyScale() {

    }

    @Override
    public void update() {
        resetTransform();
    }

    /** Puts the instance back at its base transform. */
    public void resetTransform() {
        // set copies the values, so later changes to transform leave baseTransform as it was.
        transform.set(baseTransform);
    }

    /**
     * Adds the given animations to this instance, bound to this instance's nodes by id. Node
     * animations whose node this instance lacks are left out, and so is an animation left empty.
     * With shareKeyframes the keyframe arrays are shared with the source, otherwise copied.
     */
    public void copyAnimations(Iterable<Animation> source, boolean shareKeyframes) {
        for (Animation from : source) {
            Animation copy = new Animation();
            copy.id = from.id;
            copy.duration = from.duration;
            for (NodeAnimation fromNode : from.nodeAnimations) {
                // Source nodes are matched by id against this instance's node tree; a node this
                // instance lacks is skipped.
                Node node = getNode(fromNode.node.id);
                if (node == null) continue;
                NodeAnimation nodeAnimation = new NodeAnimation();
                nodeAnimation.node = node;
                if (shareKeyframes) {
                    // Shared arrays mean that later edits to these keyframes also change the
                    // source animation.
                    nodeAnimation.translation = fromNode.translation;
                    nodeAnimation.rotation = fromNode.rotation;
                    nodeAnimation.scaling = fromNode.scaling;
                } else {
                    nodeAnimation.translation = copyVectorKeys(fromNode.translation);
                    nodeAnimation.scaling = copyVectorKeys(fromNode.scaling);
                    if (fromNode.rotation != null) {
                        nodeAnimation.rotation = new Array<>();
                        for (NodeKeyframe<Quaternion> key : fromNode.rotation) {
                            // Each quaternion is copied so the new keyframes do not share value
                            // objects with the source.
                            nodeAnimation.rotation.add(new NodeKeyframe<>(key.keytime, new Quaternion(key.value)));
                        }
                    }
                }
                // A node animation whose three tracks are all null adds nothing and is dropped.
                if (nodeAnimation.translation != null || nodeAnimation.rotation != null || nodeAnimation.scaling != null) {
                    copy.nodeAnimations.add(nodeAnimation);
                }
            }
            if (copy.nodeAnimations.size > 0) {
                animations.add(copy);
            }
        }
    }

    /**
     * Null input returns null; otherwise each keyframe gets a new Vector3 with the same keytime.
     */
    private static Array<NodeKeyframe<Vector3>> copyVectorKeys(Array<NodeKeyframe<Vector3>> keys) {
        if (keys == null) return null;
        Array<NodeKeyframe<Vector3>> copy = new Array<>();
        for (NodeKeyframe<Vector3> key : keys) {
            copy.add(new NodeKeyframe<>(key.keytime, new Vector3(key.value)));
        }
        return copy;
    }
}
