// Stand-in for the host (Minecraft 1.21.1, NeoForge 21.1, brigadier): only what this mod calls, written from its calls.
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/** A stack of transforms. Kept real so the recorder can tell where text lands. */
public class PoseStack {
    private final Deque<Pose> stack = new ArrayDeque<>();

    public PoseStack() {
        stack.push(new Pose(new Matrix4f()));
    }

    public void pushPose() {
        stack.push(new Pose(new Matrix4f(stack.peek().pose)));
    }

    public void popPose() {
        if (stack.size() > 1) {
            stack.pop();
        }
    }

    public void translate(float x, float y, float z) {
        stack.peek().pose.translate(x, y, z);
    }

    public void translate(double x, double y, double z) {
        translate((float) x, (float) y, (float) z);
    }

    public void scale(float x, float y, float z) {
        stack.peek().pose.scale(x, y, z);
    }

    public Pose last() {
        return stack.peek();
    }

    /** Where a point in the current space lands on the screen. */
    public Vector3f apply(float x, float y) {
        return stack.peek().pose.transformPosition(new Vector3f(x, y, 0));
    }

    public static final class Pose {
        private final Matrix4f pose;

        Pose(Matrix4f pose) {
            this.pose = pose;
        }

        public Matrix4f pose() {
            return pose;
        }
    }
}
