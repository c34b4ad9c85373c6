package app.linkage;

/**
 * Wrapper around one of the game's enchantments, read through EnchantAccessor and the enchantments
 * table of the current AppContext instance. The game keeps its enchantments in a list indexed by
 * id, with empty (null) places between them.
 */
public class Sensor extends Flags {

    public Sensor(Object h) {
        super(h);
    }
    /** The enchantment with the given id, or one around null when the id is free. */
    public static Sensor findByType(int id) {
        return new Sensor(EnchantAccessor.byId(AppContext.getInstance().enchantments, id));
    }
    /** The game's whole list, indexed by id; the free places hold a wrapper around null. */
    public static Sensor[] listAll() {
        Object[] list = EnchantAccessor.getList(AppContext.getInstance().enchantments);
        Sensor[] all = new Sensor[list.length];
        for (int i = 0; i < list.length; i++) {
            all[i] = new Sensor(list[i]);
        }
        return all;
    }
    public static Sensor protection() {
        return new Sensor(EnchantAccessor.getProtection(AppContext.getInstance().enchantments));
    }
    public static Sensor projectileProtection() {
        return new Sensor(EnchantAccessor.getProjectileProtection(AppContext.getInstance().enchantments));
    }
    public static Sensor thorns() {
        return new Sensor(EnchantAccessor.getThorns(AppContext.getInstance().enchantments));
    }
    public static Sensor sharpness() {
        return new Sensor(EnchantAccessor.getSharpness(AppContext.getInstance().enchantments));
    }
    public static Sensor knockback() {
        return new Sensor(EnchantAccessor.getKnockback(AppContext.getInstance().enchantments));
    }
    public static Sensor fireAspect() {
        return new Sensor(EnchantAccessor.getFireAspect(AppContext.getInstance().enchantments));
    }
    public static Sensor unbreaking() {
        return new Sensor(EnchantAccessor.getUnbreaking(AppContext.getInstance().enchantments));
    }
    public static Sensor power() {
        return new Sensor(EnchantAccessor.getPower(AppContext.getInstance().enchantments));
    }
    public static Sensor punch() {
        return new Sensor(EnchantAccessor.getPunch(AppContext.getInstance().enchantments));
    }
    /** The enchantment's id, the number item stacks store with its level. */
    public int getEffectId() {
        return EnchantAccessor.getId(AppContext.getInstance().enchantments, handle);
    }
    /** The enchantment's name with the level in roman numerals, as the game shows it in tooltips. */
    public String getName(int level) {
        return EnchantAccessor.getTranslatedName(AppContext.getInstance().enchantments, handle, level);
    }
    /** True for a free place of the list (no enchantment has that id). */
    public boolean isMissing() {
        return handle == null;
    }
    /** Two wrappers are equal when they hold the same enchantment. */
    @Override
    public boolean equals(Object o) {
        return o instanceof Sensor && ((Sensor) o).handle == handle;
    }
    @Override
    public int hashCode() {
        return System.identityHashCode(handle);
    }
}
