package app.linkage;

import java.util.Locale;

/**
 * Classes of the host game that the modules test entities, items, screens and packets against,
 * and the owners of the bridges that name them here. They name the host stand-in's classes
 * (package host).
 */
public class LinkedStrings {

    // The game and its parts
    public static final Class<?> ENCODED_TABLE = host.HostGame.class;
    public static final Class<?> stubClass = host.HostGame.class;
    public static final Class<?> bridgeKey = host.HostGame.class;
    public static final Class<?> collectionLinker = host.World.class;

    // Entities
    public static final Class<?> entityClass = host.Entity.class;
    public static final Class<?> entityType = host.Entity.class;
    public static final Class<?> argumentClass = host.Entity.class;
    public static final Class<?> resultClass = host.Entity.class;
    public static final Class<?> LIVING_ENTITY = host.LivingEntity.class;
    public static final Class<?> ENTITY_LIVING = host.LivingEntity.class;
    public static final Class<?> LIVING_TYPE = host.LivingEntity.class;
    public static final Class<?> livingClass = host.LivingEntity.class;
    public static final Class<?> layoutClass = host.LivingEntity.class;
    public static final Class<?> PLAYER = host.PlayerEntity.class;
    public static final Class<?> ENTITY_PLAYER = host.PlayerEntity.class;
    public static final Class<?> playerClass = host.PlayerEntity.class;
    public static final Class<?> motionClass = host.PlayerEntity.class;
    public static final Class<?> sessionClass = host.PlayerEntity.class;
    public static final Class<?> SESSION_FEATURE = host.PlayerEntity.class;
    public static final Class<?> MOB_GROUP = host.MobEntity.class;
    public static final Class<?> secondaryClass = host.MobEntity.class;
    public static final Class<?> NEUTRAL_GROUP = host.AnimalEntity.class;
    public static final Class<?> ENTITY_EXCLUDED = host.ArmorStandEntity.class;
    public static final Class<?> EXCLUDED_TYPE = host.ArmorStandEntity.class;
    public static final Class<?> IGNORED_ENTITY = host.ArmorStandEntity.class;
    public static final Class<?> ITEM_GROUP = host.ItemEntity.class;
    public static final Class<?> itemClass = host.ItemEntity.class;
    public static final Class<?> itemEntityClass = host.ItemEntity.class;
    public static final Class<?> TRACE_TYPE = host.ProjectileEntity.class;
    public static final Class<?> SOLID_FLAG = host.ArrowEntity.class;
    public static final Class<?> FISHING_HOOK = host.FishingHookEntity.class;
    public static final Class<?> FISH_ENTITY = host.FishingHookEntity.class;
    public static final Class<?> HOOK_FILTER = host.FishingHookEntity.class;
    public static final Class<?> tntEntityClass = host.TntEntity.class;

    // Items
    public static final Class<?> ownerClass = host.ItemStack.class;
    public static final Class<?> objectClass = host.Item.class;
    public static final Class<?> SWORD = host.SwordItem.class;
    public static final Class<?> ITEM_SWORD = host.SwordItem.class;
    public static final Class<?> swordItem = host.SwordItem.class;
    public static final Class<?> WEAPON_BONUS_ITEM = host.SwordItem.class;
    public static final Class<?> VALUE_SORTED = host.SwordItem.class;
    public static final Class<?> VALUE_SORTED_SECOND = host.AxeItem.class;
    public static final Class<?> VALUE3_SORTED = host.ToolItem.class;
    public static final Class<?> HALVED_SPEED_ITEM = host.ToolItem.class;
    public static final Class<?> BOW = host.BowItem.class;
    public static final Class<?> ITEM_BOW = host.BowItem.class;
    public static final Class<?> QUICK_MOVE_SORTED = host.BowItem.class;
    public static final Class<?> ARMOR = host.ArmorItem.class;
    public static final Class<?> ITEM_ARMOR = host.ArmorItem.class;
    public static final Class<?> EQUIPPABLE = host.ArmorItem.class;
    public static final Class<?> CHEST_SORTED = host.ArmorItem.class;
    public static final Class<?> CHEST_SORTED_SECOND = host.ArmorItem.class;
    public static final Class<?> FISHING_ROD_CLASS = host.FishingRodItem.class;
    public static final Class<?> FISHING_ROD_ITEM = host.FishingRodItem.class;
    public static final Class<?> SNOWBALL = host.SnowballItem.class;
    public static final Class<?> THROW_SORTED = host.SnowballItem.class;
    public static final Class<?> EGG = host.EggItem.class;
    public static final Class<?> ENDER_PEARL = host.EnderPearlItem.class;

    // Screens
    public static final Class<?> guiScreenClass = host.Screen.class;
    public static final Class<?> dispatchKey = host.Screen.class;
    public static final Class<?> CONTAINER_SCREEN = host.ContainerScreen.class;
    public static final Class<?> INVENTORY = host.InventoryScreen.class;
    public static final Class<?> INVENTORY_SCREEN = host.InventoryScreen.class;
    public static final Class<?> INVENTORY_OPEN = host.InventoryScreen.class;
    public static final Class<?> CREATIVE_INVENTORY = host.CreativeInventoryScreen.class;

    // Packets
    public static final Class<?> targetClass = host.AttackPacket.class;
    public static final Class<?> attackPacket = host.AttackPacket.class;
    public static final Class<?> swingPacket = host.SwingPacket.class;
    /** Part of the class name of the packets the packet filter drops, in lower case. */
    public static final String classNameFilter = host.ResourcePackPacket.class.getSimpleName().toLowerCase(Locale.ROOT);

    // Item classes each named item rule of the access checker accepts
    public static final Class<?>[] firstRuleTypes = { host.SwordItem.class };
    public static final Class<?>[] secondRuleTypes = { host.ToolItem.class };
    public static final Class<?>[] thirdRuleTypes = { host.BowItem.class };
    public static final Class<?>[] fourthRuleTypes = { host.ArmorItem.class };
    public static final Class<?>[] fifthRuleTypes = { host.FishingRodItem.class };
    public static final Class<?>[] seventhRuleTypes = { host.SnowballItem.class, host.EggItem.class, host.EnderPearlItem.class };
}
