// Stand-in for Minecraft's item stack.
package net.minecraft.world.item

/**
 * Minecraft's ItemStack wraps an item, but this stub keeps only a description id and a count.
 */
class ItemStack(val descriptionId: String, val count: Int)
