// Stand-in for HollowEngine's data keys: a player's values are JSON in its persistent tag.
package ru.hollowhorizon.hollowengine.common.data

import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import net.minecraft.nbt.CompoundTag
import net.minecraft.server.level.ServerPlayer

enum class Sync { NEVER }

class DataKey<T>(val name: String, val serializer: KSerializer<T>, val default: () -> T, sync: Sync)

class PlayerData(val tag: CompoundTag) {
    operator fun <T> get(key: DataKey<T>) = tag.get(key.name)?.let { Json.decodeFromString(key.serializer, tag.getString(key.name)) }

    operator fun <T> set(key: DataKey<T>, value: T) = tag.putString(key.name, Json.encodeToString(key.serializer, value))
}

val ServerPlayer.data get() = PlayerData(persistentData)
