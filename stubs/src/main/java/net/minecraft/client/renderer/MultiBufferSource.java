// Stand-in for the host (Minecraft 1.21.1, NeoForge 21.1, brigadier): only what this mod calls, written from its calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.joml.Matrix4f;

public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType type);

    /** Hands out vertex sinks that only count the vertices; endBatch notes what the batch drew, for the host example. */
    class BufferSource implements MultiBufferSource {
        private final Map<RenderType, int[]> batch = new LinkedHashMap<>();
        private final List<String> drawn = new ArrayList<>();

        @Override
        public VertexConsumer getBuffer(RenderType type) {
            int[] vertices = batch.computeIfAbsent(type, t -> new int[1]);
            return new VertexConsumer() {
                @Override
                public VertexConsumer addVertex(Matrix4f pose, float x, float y, float z) {
                    vertices[0]++;
                    return this;
                }
            };
        }

        public void endBatch() {
            batch.forEach((type, vertices) -> drawn.add(type + ", " + vertices[0] + " vertices"));
            batch.clear();
        }

        /** What the batches ended since the last call drew. */
        public List<String> takeDrawn() {
            List<String> list = new ArrayList<>(drawn);
            drawn.clear();
            return list;
        }
    }
}
