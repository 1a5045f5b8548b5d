/*
 * Checks the wiring of the client mixin ArphexRenderTest6ProcedureMixin: the mod metadata must
 * name the mixin config, the config's first client entry must be this class, and its handler must
 * cancel the call it is injected into.
 */
package ru.rensafen.dungeons.mixin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import ru.rensafen.dungeons.mixin.client.ArphexRenderTest6ProcedureMixin;

class ArphexRenderTest6ProcedureMixinTest {

    @Test
    void theModListsTheClientMixinWhichCancelsTheOtherModsLevelRender() throws Exception {
        String toml = read("META-INF/neoforge.mods.toml");
        // The [[mixins]] header must be followed by the config line after exactly one newline.
        assertTrue(toml.contains("[[mixins]]\nconfig = \"grandia_dungeons.mixins.json\""), toml);
        JsonObject config = JsonParser.parseString(read("grandia_dungeons.mixins.json")).getAsJsonObject();
        // The full class name is the config's package joined with the first client entry.
        String listed = config.get("package").getAsString() + "." + config.getAsJsonArray("client").get(0).getAsString();
        assertEquals(ArphexRenderTest6ProcedureMixin.class.getName(), listed);

        Method handler = ArphexRenderTest6ProcedureMixin.class.getDeclaredMethod("grandiaDungeons$disableArphexRenderLevel", RenderLevelStageEvent.class, CallbackInfo.class);
        handler.setAccessible(true);
        CallbackInfo ci = new CallbackInfo("renderLevel", true);
        // The null receiver works because the handler is static; it is given a null event and a
        // cancellable CallbackInfo, which it must cancel.
        handler.invoke(null, null, ci);
        assertTrue(ci.isCancelled());
    }

    private static String read(String resource) throws IOException {
        // getResourceAsStream returns null for a missing resource, so a missing file fails here
        // with a NullPointerException.
        try (InputStream in = ArphexRenderTest6ProcedureMixinTest.class.getClassLoader().getResourceAsStream(resource)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
