/*
 * Container menu for bag items: 24 type-filtered bag slots in three rows of eight, followed by the
 * nine hotbar slots. Bag contents live in a static map keyed by a UUID stored in the bag stack's
 * custom data, so menus opened on the same bag id share one container. That container is built
 * from the stack's "grandia_bag_items" list on first open. It is written back to the stack after
 * each shift-click move and on close, and closing also drops it from the map. openBagByKey maps a
 * key index to a bag type, searches the player inventory and then the extra-slot storage, and
 * opens the first match.
 */
package ru.rensafen.dungeons.inventory;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

import org.jetbrains.annotations.NotNull;

import ru.rensafen.dungeons.GrandiaDungeons;
import ru.rensafen.dungeons.data.GrandiaExtraSlotsData;
import ru.rensafen.dungeons.dungeon.GrandiaEquipment;
import ru.rensafen.dungeons.registry.GrandiaItems;
import ru.rensafen.dungeons.registry.GrandiaMenuTypes;

public final class GrandiaBagMenu extends AbstractContainerMenu {
	public static final int BAG_SIZE = 24;
	public static final int IMAGE_WIDTH = GrandiaInventoryMenu.MAIN_DRAW_W;
	public static final int STORAGE_ROWS = 3;
	public static final int STORAGE_Y = 18;
	/**
	 * The hotbar row starts 4 pixels below the drawn storage area; the image height adds the
	 * hotbar height and an 8-pixel bottom margin.
	 */
	public static final int HOTBAR_Y = STORAGE_Y + GrandiaInventoryMenu.getStorageDrawHeight(STORAGE_ROWS) + 4;
	public static final int IMAGE_HEIGHT = HOTBAR_Y + GrandiaInventoryMenu.HOTBAR_DRAW_H + 8;
	/**
	 * Menu indices 0 to 23 are bag slots and 24 to 32 are hotbar slots; quickMoveStack and the
	 * hotbar lock check split on this boundary.
	 */
	private static final int PLAYER_INV_START = BAG_SIZE;
	/**
	 * Array position is the key index used by bagTypeForKeyIndex, so index 0 opens a seed bag and
	 * index 5 a potion bag.
	 */
	public static final String[] KEY_BAG_TYPES = {
			"seed_bag",
			"wand_bag",
			"ring_artifact_bag",
			"armor_weapon_bag",
			"scroll_bag",
			"potion_bag"
	};
	// Contents of opened bags, keyed by the bag's stored id
	private static final Map<String, SimpleContainer> BAG_CONTENTS = new ConcurrentHashMap<>();

	private final SimpleContainer bag;
	private final String bagType;
	/**
	 * The exact stack object held by the player; holdsBag compares it by identity.
	 */
	private final ItemStack bagStack;

	public GrandiaBagMenu(int containerId, Inventory inventory, RegistryFriendlyByteBuf buffer) {
		// The buffer is ignored and the stack is empty, so saveBag does nothing for this container
		// and its seed_bag filter applies only to this local menu.
		this(containerId, inventory, "seed_bag", ItemStack.EMPTY, new SimpleContainer(BAG_SIZE));
	}

	public GrandiaBagMenu(int containerId, Inventory inventory, String bagType, ItemStack bagStack) {
		// bagId assigns an id first if the stack lacks one; loadBag runs only when no container
		// for that id is already in the map.
		this(containerId, inventory, bagType, bagStack, BAG_CONTENTS.computeIfAbsent(bagId(bagStack), ignored -> loadBag(bagStack)));
	}

	private GrandiaBagMenu(int containerId, Inventory inventory, String bagType, ItemStack bagStack, SimpleContainer container) {
		super(GrandiaMenuTypes.BAG.get(), containerId);
		this.bagType = bagType;
		this.bag = container;
		this.bagStack = bagStack;

		for (int row = 0; row < STORAGE_ROWS; row++) {
			for (int col = 0; col < 8; col++) {
				// Container index is row * 8 + col, so row 2, column 3 maps to bag slot 19.
				this.addSlot(new FilteredBagSlot(bag, row * 8 + col,
						GrandiaInventoryMenu.getStorageSlotX(IMAGE_WIDTH, STORAGE_ROWS, col),
						GrandiaInventoryMenu.getStorageSlotY(STORAGE_Y, STORAGE_ROWS, row), bagType));
			}
		}
		for (int col = 0; col < 9; col++) {
			this.addSlot(new GrandiaInventoryMenu.HotbarLockedSlot(inventory, col,
					GrandiaInventoryMenu.getHotbarSlotX(IMAGE_WIDTH, col),
					GrandiaInventoryMenu.getHotbarSlotY(HOTBAR_Y)));
		}
	}

	/**
	 * Returns an empty string for any other item, which isBag treats as "not a bag".
	 */
	public static String typeForBag(Item item) {
		if (item == GrandiaItems.SEED_BAG.get()) {
			return "seed_bag";
		}
		if (item == GrandiaItems.WAND_BAG.get()) {
			return "wand_bag";
		}
		if (item == GrandiaItems.RING_ARTIFACT_BAG.get()) {
			return "ring_artifact_bag";
		}
		if (item == GrandiaItems.ARMOR_WEAPON_BAG.get()) {
			return "armor_weapon_bag";
		}
		if (item == GrandiaItems.SCROLL_BAG.get()) {
			return "scroll_bag";
		}
		if (item == GrandiaItems.POTION_BAG.get()) {
			return "potion_bag";
		}
		return "";
	}

	public static boolean isBag(ItemStack stack) {
		return !stack.isEmpty() && !typeForBag(stack.getItem()).isBlank();
	}

	public static String bagTypeForKeyIndex(int index) {
		return index >= 0 && index < KEY_BAG_TYPES.length ? KEY_BAG_TYPES[index] : "";
	}

	public static boolean openBagByKey(ServerPlayer player, int index) {
		String wantedType = bagTypeForKeyIndex(index);
		if (wantedType.isBlank()) {
			return false;
		}

		// The inventory is searched before the extra-slot storage, so the first matching bag in
		// the inventory wins.
		for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
			ItemStack stack = player.getInventory().getItem(slot);
			if (openMatchingBag(player, index, wantedType, stack)) {
				return true;
			}
		}

		SimpleContainer storage = GrandiaExtraSlotsData.getStorage(player.getUUID());
		for (int slot = 0; slot < storage.getContainerSize(); slot++) {
			ItemStack stack = storage.getItem(slot);
			if (openMatchingBag(player, index, wantedType, stack)) {
				return true;
			}
		}

		// The true flag shows the message above the hotbar instead of in chat.
		player.displayClientMessage(Component.translatable("message.grandia_dungeons.bag_not_found",
				Component.translatable("item.grandia_dungeons." + wantedType)), true);
		return false;
	}

	private static boolean openMatchingBag(ServerPlayer player, int index, String wantedType, ItemStack stack) {
		if (isBag(stack) && wantedType.equals(typeForBag(stack.getItem()))) {
			ensureBagId(stack);
			player.openMenu(new SimpleMenuProvider((containerId, inventory, menuPlayer) ->
					new GrandiaBagMenu(containerId, inventory, wantedType, stack),
					Component.translatable("item.grandia_dungeons." + wantedType)));
			// The index is logged one-based.
			GrandiaDungeons.LOGGER.debug("[Grandia] Bag opened by key: index={}, type={}", index + 1, wantedType);
			return true;
		}
		return false;
	}

	public static void ensureBagId(ItemStack stack) {
		if (!isBag(stack)) {
			return;
		}
		// copyTag returns a copy, so a new id only takes effect once it is set back on the stack.
		CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
		if (tag.getString("grandia_bag_id").isBlank()) {
			tag.putString("grandia_bag_id", UUID.randomUUID().toString());
			stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
		}
	}

	private static String bagId(ItemStack stack) {
		ensureBagId(stack);
		return stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag().getString("grandia_bag_id");
	}

	private static SimpleContainer loadBag(ItemStack bagStack) {
		SimpleContainer container = new SimpleContainer(BAG_SIZE);
		CompoundTag tag = bagStack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
		// Reads only compound entries; a missing list yields an empty one, giving an empty bag.
		ListTag items = tag.getList("grandia_bag_items", Tag.TAG_COMPOUND);
		for (int i = 0; i < items.size(); i++) {
			CompoundTag itemTag = items.getCompound(i);
			int slot = itemTag.getInt("slot");
			ResourceLocation id = ResourceLocation.tryParse(itemTag.getString("id"));
			// Entries with an out-of-range slot or an unparsable id are skipped; a missing or zero
			// count becomes 1 through Math.max.
			if (slot < 0 || slot >= BAG_SIZE || id == null) {
				continue;
			}
			Item item = BuiltInRegistries.ITEM.get(id);
			if (item == null) {
				continue;
			}
			ItemStack stack = new ItemStack(item, Math.max(1, itemTag.getInt("count")));
			if (itemTag.contains("custom_data")) {
				stack.set(DataComponents.CUSTOM_DATA, CustomData.of(itemTag.getCompound("custom_data")));
			}
			container.setItem(slot, stack);
		}
		return container;
	}

	/**
	 * Rebuilds the whole item list each time, so emptied slots drop out, while other keys in the
	 * stack's tag, such as the bag id, are kept. Only the item id, count and custom data are
	 * written for each stack.
	 */
	private void saveBag() {
		if (bagStack.isEmpty()) {
			return;
		}
		CompoundTag tag = bagStack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
		ListTag items = new ListTag();
		for (int slot = 0; slot < BAG_SIZE; slot++) {
			ItemStack stack = bag.getItem(slot);
			if (stack.isEmpty()) {
				continue;
			}
			CompoundTag itemTag = new CompoundTag();
			itemTag.putInt("slot", slot);
			itemTag.putString("id", stack.getItem().builtInRegistryHolder().key().location().toString());
			itemTag.putInt("count", stack.getCount());
			CompoundTag custom = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
			if (!custom.isEmpty()) {
				itemTag.put("custom_data", custom);
			}
			items.add(itemTag);
		}
		tag.put("grandia_bag_items", items);
		bagStack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
	}

	private static boolean accepts(String bagType, ItemStack stack) {
		// Empty stacks and bags are never accepted, so bags cannot be nested.
		if (stack.isEmpty() || isBag(stack)) {
			return false;
		}
		// The registry path, for example "diamond_sword" for "minecraft:diamond_sword", is the
		// fallback when GrandiaEquipment gives no type.
		String fallbackType = stack.getItem().builtInRegistryHolder().key().location().getPath();
		String type = GrandiaEquipment.actualTypeOr(stack, fallbackType);
		String group = GrandiaItems.groupForType(type);
		return switch (bagType) {
			case "seed_bag" -> "seed".equals(group) || "rune".equals(group);
			case "wand_bag" -> "wand".equals(group);
			case "ring_artifact_bag" -> "ring".equals(group) || "artifact".equals(group);
			case "armor_weapon_bag" -> isEquipment(stack);
			case "scroll_bag" -> "scroll".equals(group);
			case "potion_bag" -> "potion".equals(group);
			default -> false;
		};
	}

	private static boolean isEquipment(ItemStack stack) {
		// Any ArmorItem counts; other items must have one of the listed type names.
		if (stack.getItem() instanceof ArmorItem) {
			return true;
		}
		return switch (GrandiaEquipment.typeFor(stack)) {
			case "weapon", "armor", "sword", "dagger", "longsword", "greatsword", "tachi", "uchigatana", "axe",
					"spear", "trident", "bow", "crossbow", "staff", "hammer", "mace", "hoe" -> true;
			default -> false;
		};
	}

	@Override
	public boolean stillValid(@NotNull Player player) {
		// The client always stays valid. On the server, the menu closes once the exact bag stack
		// is no longer in the inventory or the extra-slot storage.
		if (!(player instanceof ServerPlayer serverPlayer)) {
			return true;
		}
		return holdsBag(serverPlayer);
	}

	private boolean holdsBag(ServerPlayer player) {
		if (bagStack.isEmpty()) {
			return false;
		}
		Inventory inventory = player.getInventory();
		for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
			// Identity comparison: an equal copy of the bag does not count.
			if (inventory.getItem(slot) == bagStack) {
				return true;
			}
		}
		SimpleContainer storage = GrandiaExtraSlotsData.getStorage(player.getUUID());
		for (int slot = 0; slot < storage.getContainerSize(); slot++) {
			if (storage.getItem(slot) == bagStack) {
				return true;
			}
		}
		return false;
	}

	@NotNull
	@Override
	public ItemStack quickMoveStack(@NotNull Player player, int index) {
		Slot slot = index >= 0 && index < this.slots.size() ? this.slots.get(index) : null;
		if (slot == null || !slot.hasItem()) {
			return ItemStack.EMPTY;
		}
		ItemStack original = slot.getItem();
		ItemStack copy = original.copy();
		// Locked hotbar items are refused before any move is attempted.
		if (index >= PLAYER_INV_START && GrandiaEquipment.isHotbarLockedForPlayer(player, original)) {
			GrandiaEquipment.showCursedCombatLocked(player, original);
			return ItemStack.EMPTY;
		}
		if (index < PLAYER_INV_START) {
			// Bag to hotbar fills from the last slot backwards; hotbar to bag first checks the bag
			// type, with a message and a log line on rejection.
			if (!this.moveItemStackTo(original, PLAYER_INV_START, this.slots.size(), true)) {
				return ItemStack.EMPTY;
			}
		} else if (!accepts(bagType, original)) {
			player.displayClientMessage(Component.translatable("message.grandia_dungeons.bag_reject"), true);
			GrandiaDungeons.LOGGER.debug("[Grandia] Bag item rejected: bag={}, item={}", bagType, original.getItem().builtInRegistryHolder().key().location());
			return ItemStack.EMPTY;
		} else if (!this.moveItemStackTo(original, 0, BAG_SIZE, false)) {
			return ItemStack.EMPTY;
		}
		// An emptied source slot is cleared; the new contents are then saved straight into the bag
		// stack.
		if (original.isEmpty()) {
			slot.set(ItemStack.EMPTY);
		}
		slot.setChanged();
		saveBag();
		return copy;
	}

	@Override
	public void clicked(int slotId, int button, ClickType clickType, Player player) {
		// Clicks are ignored once the bag is no longer held, so nothing moves in a stale menu.
		if (!stillValid(player)) {
			return;
		}
		// A hotbar click that GrandiaInventoryMenu blocks never reaches the default click
		// handling.
		if (GrandiaInventoryMenu.blockLockedHotbarClick(this, slotId, button, clickType, player, PLAYER_INV_START)) {
			return;
		}
		super.clicked(slotId, button, clickType, player);
	}

	@Override
	public void removed(@NotNull Player player) {
		super.removed(player);
		// Contents are written to the stack before the container leaves the map, so the next open
		// loads the saved items.
		saveBag();
		BAG_CONTENTS.values().remove(bag);
	}

	/**
	 * mayPlace applies the same type filter to normal clicks and drags that quickMoveStack applies
	 * to shift-clicks.
	 */
	private static final class FilteredBagSlot extends Slot {
		private final String bagType;

		private FilteredBagSlot(SimpleContainer container, int slot, int x, int y, String bagType) {
			super(container, slot, x, y);
			this.bagType = bagType;
		}

		@Override
		public boolean mayPlace(@NotNull ItemStack stack) {
			boolean accepted = GrandiaBagMenu.accepts(bagType, stack);
			GrandiaDungeons.LOGGER.debug("[Grandia] Bag item {}: bag={}, item={}", accepted ? "accepted" : "rejected", bagType,
					stack.getItem().builtInRegistryHolder().key().location());
			return accepted;
		}
	}
}
