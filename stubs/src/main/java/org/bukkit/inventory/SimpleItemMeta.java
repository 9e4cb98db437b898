// Stand-in for the Paper 1.21 API, written for the CustomArtifacts tests and console; not the real server.
package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.meta.ItemMeta;

/** The stand-in's one kind of item meta, held and copied by {@link ItemStack}. */
final class SimpleItemMeta implements ItemMeta {
    private String displayName;
    private List<String> lore;
    private Integer customModelData;
    private Map<Enchantment, Integer> enchants = new LinkedHashMap<>();
    private Set<ItemFlag> flags = EnumSet.noneOf(ItemFlag.class);
    private Boolean glintOverride;
    private boolean unbreakable;

    boolean isEmpty() { return equals(new SimpleItemMeta()); }

    @Override public boolean hasDisplayName() { return displayName != null; }
    @Override public String getDisplayName() { return displayName == null ? "" : displayName; }
    @Override public void setDisplayName(String name) { displayName = name; }
    @Override public List<String> getLore() { return lore == null ? null : new ArrayList<>(lore); }
    @Override public void setLore(List<String> newLore) { lore = newLore == null ? null : new ArrayList<>(newLore); }
    @Override public boolean hasCustomModelData() { return customModelData != null; }

    @Override
    public int getCustomModelData() {
        if (customModelData == null) throw new IllegalStateException("No custom model data");
        return customModelData;
    }

    @Override public void setCustomModelData(Integer data) { customModelData = data; }

    @Override
    public boolean addEnchant(Enchantment enchantment, int level, boolean ignoreLevelRestriction) {
        // Stores any level and ignores ignoreLevelRestriction, unlike Bukkit, which refuses a
        // level outside the enchantment's range unless that flag is true.
        return !Objects.equals(enchants.put(enchantment, level), level);
    }

    @Override public void addItemFlags(ItemFlag... newFlags) { flags.addAll(List.of(newFlags)); }
    @Override public void setEnchantmentGlintOverride(Boolean override) { glintOverride = override; }
    @Override public void setUnbreakable(boolean value) { unbreakable = value; }

    @Override
    public SimpleItemMeta clone() {
        try {
            SimpleItemMeta copy = (SimpleItemMeta) super.clone();
            copy.lore = lore == null ? null : new ArrayList<>(lore);
            copy.enchants = new LinkedHashMap<>(enchants);
            copy.flags = EnumSet.copyOf(flags);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SimpleItemMeta m && Objects.equals(displayName, m.displayName) && Objects.equals(lore, m.lore)
                && Objects.equals(customModelData, m.customModelData) && enchants.equals(m.enchants)
                && flags.equals(m.flags) && Objects.equals(glintOverride, m.glintOverride) && unbreakable == m.unbreakable;
    }

    @Override
    public int hashCode() { return Objects.hash(displayName, lore, customModelData, enchants, flags, glintOverride, unbreakable); }
}
