// Stand-in for the host (Minecraft 1.21.1, NeoForge 21.1, brigadier): only what this mod calls, written from its calls.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import io.netty.buffer.Unpooled;
import java.util.OptionalInt;
import java.util.UUID;
import java.util.function.Consumer;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;

/** A player on the server. openMenu builds the menu from the provider and keeps the extra data written for the client side. */
public class ServerPlayer extends Player {
    private int containerCounter;
    /** The extra data written by the last openMenu(provider, writer), for the host example's client side; null when none. */
    public RegistryFriendlyByteBuf lastMenuData;
    /** The title of the last menu opened (the provider's display name), which the client's screen shows. */
    public Component lastMenuTitle;

    public ServerPlayer(ServerLevel level, GameProfile profile) { super(level, profile); }
    public ServerPlayer(ServerLevel level, String name) { this(level, new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(java.nio.charset.StandardCharsets.UTF_8)), name)); }

    public ServerLevel serverLevel() { return (ServerLevel) level; }
    public MinecraftServer getServer() { return serverLevel().getServer(); }

    @Override
    public OptionalInt openMenu(MenuProvider provider, Consumer<RegistryFriendlyByteBuf> extraDataWriter) {
        if (provider == null) return OptionalInt.empty();
        if (containerMenu != null) closeContainer();
        containerCounter = containerCounter % 100 + 1;
        AbstractContainerMenu menu = provider.createMenu(containerCounter, getInventory(), this);
        if (menu == null) return OptionalInt.empty();
        if (extraDataWriter != null) {
            RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer());
            extraDataWriter.accept(buf);
            lastMenuData = buf;
        } else {
            lastMenuData = null;
        }
        lastMenuTitle = provider.getDisplayName();
        containerMenu = menu;
        return OptionalInt.of(containerCounter);
    }

    public void closeContainer() {
        if (containerMenu != null) containerMenu.removed(this);
        containerMenu = null;
    }

    /** Back to life after a death: full health and food, no effects, nothing open. */
    public void respawn() {
        closeContainer();
        removeAllEffects();
        revive();
        getFoodData().setFoodLevel(20);
    }
}
