// Stand-in for Minecraft's NBT tags, in memory only.
package net.minecraft.nbt

interface Tag { fun copy(): Tag }

class StringTag(val value: String) : Tag { override fun copy() = this }

/**
 * Unlike Minecraft's CompoundTag, this stub is itself a HashMap.
 */
class CompoundTag : HashMap<String, Tag>(), Tag {
    fun getCompound(key: String) = get(key) as? CompoundTag ?: CompoundTag()
    fun putString(key: String, value: String) = put(key, StringTag(value))
    fun getString(key: String) = (get(key) as? StringTag)?.value ?: ""
    override fun copy() = CompoundTag().also { mapValuesTo(it) { (_, tag) -> tag.copy() } }
}
