/*
 * Names the host game's classes under role-specific constants that the rest of the client uses for
 * reflection and for instance tests. Many constants share one class: for instance, ten hold the
 * game class and seven hold ItemStack. Because each is a class literal, two constants for the same
 * class are identical objects, so an equality test between them is true. Changing the class of one
 * alias changes only the code that reads that name.
 */
package app.linkage;

/**
 * Classes of the host game: the owners the bridges reflect on, the types of the members they bind,
 * and the classes the client tests game objects against. They name the host stand-in's classes
 * (package host); the member names stay hidden strings.
 */
public class Constants {

    // The game and its parts
    public static final Class<?> BRIDGE_KIND = host.HostGame.class;
    /**
     * These nine repeat the class of BRIDGE_KIND. Each name serves a different lookup, so
     * repointing one leaves the others on the game class.
     */
    public static final Class<?> CALL_SITE_BOOTSTRAP = host.HostGame.class;
    public static final Class<?> LAZY_VALUE_BINDING = host.HostGame.class;
    public static final Class<?> CALL_SITE_LINKER = host.HostGame.class;
    public static final Class<?> DEFAULT_FLAGS = host.HostGame.class;
    public static final Class<?> INDY_BOOTSTRAP = host.HostGame.class;
    public static final Class<?> LINKER_KEY = host.HostGame.class;
    public static final Class<?> LINKER_TYPE = host.HostGame.class;
    public static final Class<?> ae = host.HostGame.class;
    public static final Class<?> flagOwnerType = host.HostGame.class;
    /**
     * Five names for the world class.
     */
    public static final Class<?> b7 = host.World.class;
    public static final Class<?> INVOKER_KIND = host.World.class;
    public static final Class<?> LIST_LINKER = host.World.class;
    public static final Class<?> firstArgClass = host.World.class;
    public static final Class<?> trailingArgClass = host.World.class;
    /**
     * Only FLOAT_ACCESSOR names the timer class.
     */
    public static final Class<?> FLOAT_ACCESSOR = host.Timer.class;
    /**
     * Three names share the session class.
     */
    public static final Class<?> KIND = host.Session.class;
    public static final Class<?> FIELD_FLAGS = host.Session.class;
    public static final Class<?> decodedNames = host.Session.class;
    /**
     * Options and KeyBinding each appear under one name only.
     */
    public static final Class<?> LINKER_KIND = host.Options.class;
    public static final Class<?> BINDING_KIND = host.KeyBinding.class;

    // Entities
    public static final Class<?> HANDLE_ACCESSOR = host.Entity.class;
    /**
     * Six more names for the entity class, making seven with HANDLE_ACCESSOR.
     */
    public static final Class<?> argumentType = host.Entity.class;
    public static final Class<?> floatInvoker = host.Entity.class;
    public static final Class<?> reflectBridge3 = host.Entity.class;
    public static final Class<?> targetClass = host.Entity.class;
    public static final Class<?> alternateTargetClass = host.Entity.class;
    public static final Class<?> secondObjectType = host.Entity.class;
    /**
     * Two names for LivingEntity and, below, three for PlayerEntity. ClientPlayer and LocalPlayer
     * are different classes, so a test against CLIENT_PLAYER is not the same as one against
     * EVENT_FLAG.
     */
    public static final Class<?> LIVING_ENTITY = host.LivingEntity.class;
    public static final Class<?> db = host.LivingEntity.class;
    public static final Class<?> PLAYER = host.PlayerEntity.class;
    public static final Class<?> playerClass = host.PlayerEntity.class;
    public static final Class<?> ownerType = host.PlayerEntity.class;
    public static final Class<?> CLIENT_PLAYER = host.ClientPlayer.class;
    public static final Class<?> EVENT_FLAG = host.LocalPlayer.class;
    /**
     * Each of these four classes appears under a single name.
     */
    public static final Class<?> otherFieldType = host.FishingHookEntity.class;
    public static final Class<?> OVERLAY_TEXTURE = host.SkinTexture.class;
    public static final Class<?> bridgedType = host.EntityRenderDispatcher.class;
    public static final Class<?> resultType = host.EntityRenderer.class;

    // Items, inventories and screens
    public static final Class<?> ITEM = host.Item.class;
    /**
     * Three more names for the item class. LINKER_ID holds ToolItem, a different class from ITEM.
     */
    public static final Class<?> ACCESSOR_TYPE = host.Item.class;
    public static final Class<?> DYNAMIC_LINKER = host.Item.class;
    public static final Class<?> VALUE_TYPE = host.Item.class;
    public static final Class<?> LINKER_ID = host.ToolItem.class;
    /**
     * All seven ItemStack names follow; they differ only in the role the calling code gives them.
     */
    public static final Class<?> BRIDGE_TYPE = host.ItemStack.class;
    public static final Class<?> ELEMENT_TYPE = host.ItemStack.class;
    public static final Class<?> elementType = host.ItemStack.class;
    public static final Class<?> OWNER_TYPE = host.ItemStack.class;
    public static final Class<?> baseName = host.ItemStack.class;
    public static final Class<?> readerFieldType = host.ItemStack.class;
    public static final Class<?> dispatchThirdArgClass = host.ItemStack.class;
    /**
     * Tag and CompoundTag are different classes, kept under separate names.
     */
    public static final Class<?> objectClass = host.Tag.class;
    public static final Class<?> ownerClass = host.CompoundTag.class;
    /**
     * Six names for the inventory class.
     */
    public static final Class<?> TARGET_TYPE = host.Inventory.class;
    public static final Class<?> BRIDGE_KEY = host.Inventory.class;
    public static final Class<?> INT_BRIDGE = host.Inventory.class;
    public static final Class<?> OBJECT_TYPE = host.Inventory.class;
    public static final Class<?> objectFieldType = host.Inventory.class;
    public static final Class<?> methodOwnerType = host.Inventory.class;
    /**
     * Six names for the container class.
     */
    public static final Class<?> BRIDGE_ID = host.Container.class;
    public static final Class<?> LINKED_BRIDGE_TYPE = host.Container.class;
    public static final Class<?> sharedFieldType = host.Container.class;
    public static final Class<?> linkedType = host.Container.class;
    public static final Class<?> secondResultType = host.Container.class;
    public static final Class<?> dispatchFourthArgClass = host.Container.class;
    /**
     * Five names for the screen class.
     */
    public static final Class<?> PAGE_BRIDGE_TYPE = host.Screen.class;
    public static final Class<?> LINKER_TAG = host.Screen.class;
    public static final Class<?> linkedOwnerClass = host.Screen.class;
    public static final Class<?> pairFirstType = host.Screen.class;
    public static final Class<?> dispatchFirstArgClass = host.Screen.class;
    /**
     * Two names for the button class, then two for the container screen class.
     */
    public static final Class<?> dispatchSecondArgClass = host.Button.class;
    public static final Class<?> DEFAULT_KIND = host.Button.class;
    public static final Class<?> SLOT_READER = host.ContainerScreen.class;
    public static final Class<?> TARGET = host.ContainerScreen.class;

    // Blocks
    public static final Class<?> TARGET_CLASS = host.Block.class;
    /**
     * Four more names for the block class, making five with TARGET_CLASS.
     */
    public static final Class<?> DEFAULT_VALUE_CLASS = host.Block.class;
    public static final Class<?> STORE_VALUE_CLASS = host.Block.class;
    public static final Class<?> bridgedClass = host.Block.class;
    public static final Class<?> valueType = host.Block.class;
    /**
     * BlockState has a single name.
     */
    public static final Class<?> STORE_OWNER_CLASS = host.BlockState.class;
    /**
     * Five names for the block position class.
     */
    public static final Class<?> secondArgClass = host.BlockPos.class;
    public static final Class<?> pointClass = host.BlockPos.class;
    public static final Class<?> firstObjectType = host.BlockPos.class;
    public static final Class<?> targetType = host.BlockPos.class;
    public static final Class<?> referenceType = host.BlockPos.class;
    /**
     * The bounding box class has only this name.
     */
    public static final Class<?> resultClass = host.BoundingBox.class;
}
