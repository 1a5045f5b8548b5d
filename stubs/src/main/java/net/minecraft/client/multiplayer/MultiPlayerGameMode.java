// Stand-in for the host (Minecraft 1.21.1, NeoForge 21.1, brigadier): only what this mod calls, written from its calls.
package net.minecraft.client.multiplayer;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ClickType;

/**
 * The client's side of the player's actions on menus. What would go to the server as a packet goes
 * to the {@link ServerLink} the host example gives (in one process, it applies the click to the
 * server player's open menu). Without a link the actions go nowhere, as with no server.
 */
public class MultiPlayerGameMode {
    public interface ServerLink {
        void buttonClick(int containerId, int buttonId);

        void slotClick(int containerId, int slotId, int mouseButton, ClickType clickType);

        void closeContainer(int containerId);
    }

    private ServerLink link;

    public MultiPlayerGameMode() {
    }

    public MultiPlayerGameMode(ServerLink link) {
        this.link = link;
    }

    public void setLink(ServerLink link) {
        this.link = link;
    }

    public void handleInventoryButtonClick(int containerId, int buttonId) {
        if (link != null) {
            link.buttonClick(containerId, buttonId);
        }
    }

    public void handleInventoryMouseClick(int containerId, int slotId, int mouseButton, ClickType clickType, Player player) {
        if (link != null) {
            link.slotClick(containerId, slotId, mouseButton, clickType);
        }
    }

    /** The close of a menu screen. */
    public void handleContainerClose(int containerId) {
        if (link != null) {
            link.closeContainer(containerId);
        }
    }
}
