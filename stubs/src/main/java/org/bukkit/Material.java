// Stand-in for the Paper 1.21 API, written for the CustomArtifacts tests and console; not the real server.
package org.bukkit;

import org.bukkit.block.data.BlockData;

/** The materials the plug-in and the stand-in world use, with the few properties they read. */
public enum Material {
    AIR(Kind.AIR, 64), STONE(Kind.SOLID, 64), DIRT(Kind.SOLID, 64), CRIMSON_HYPHAE(Kind.SOLID, 64),
    CRYING_OBSIDIAN(Kind.SOLID, 64), REINFORCED_DEEPSLATE(Kind.SOLID, 64), GREEN_STAINED_GLASS(Kind.SOLID, 64),
    RED_STAINED_GLASS(Kind.SOLID, 64), STRUCTURE_VOID(Kind.BLOCK, 64), NETHER_WART(Kind.BLOCK, 64),
    BLAZE_POWDER(Kind.ITEM, 64), FERMENTED_SPIDER_EYE(Kind.ITEM, 64), GOLD_NUGGET(Kind.ITEM, 64),
    HEART_OF_THE_SEA(Kind.ITEM, 64), POPPED_CHORUS_FRUIT(Kind.ITEM, 64), SUGAR(Kind.ITEM, 64),
    MACE(Kind.ITEM, 1), NETHERITE_SWORD(Kind.ITEM, 1);

    private enum Kind { AIR, SOLID, BLOCK, ITEM }

    private final Kind kind;
    private final int maxStackSize;

    Material(Kind kind, int maxStackSize) {
        this.kind = kind;
        this.maxStackSize = maxStackSize;
    }

    public boolean isSolid() { return kind == Kind.SOLID; }
    public boolean isBlock() { return kind != Kind.ITEM; }
    public boolean isAir() { return kind == Kind.AIR; }
    public int getMaxStackSize() { return maxStackSize; }
    public BlockData createBlockData() { return Bukkit.createBlockData(this); }
}
