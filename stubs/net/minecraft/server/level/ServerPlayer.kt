// Stand-in for Minecraft's server-side player: what the game shows it is printed and kept.
package net.minecraft.server.level

import java.util.UUID
import net.minecraft.nbt.CompoundTag
import net.minecraft.world.entity.player.Player

class ServerPlayer(val name: String, val language: String) : Player() {
    val uuid = UUID.nameUUIDFromBytes(name.toByteArray())
    val persistentData = CompoundTag()
    val shown = ArrayList<String>()

    fun show(line: String) = println("$name> $line").also { shown += line }
}
