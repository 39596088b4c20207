// Stand-in for HollowEngine's node scripts: the host fires a script's handlers through its binding.
package ru.hollowhorizon.hollowengine.common.scripting.nodes

import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.startCoroutine
import net.minecraft.nbt.CompoundTag
import net.minecraft.server.MinecraftServer
import net.minecraft.world.entity.player.Player
import ru.hollowhorizon.hollowengine.common.entities.NpcEntity

class InteractEvent(val player: Player)

class NodeContext(val tag: CompoundTag)

class NodeBinding(val server: MinecraftServer) {
    var interact: (Player) -> Unit = {}
    var tick = {}
    var save: (CompoundTag) -> Unit = {}
    var load: (CompoundTag) -> Unit = {}
    var stop = {}
}

open class NodeScript(path: String, val binding: NodeBinding) { val server = binding.server }

val Int.ticks get() = this

fun NpcEntity.onInteract(script: NodeScript, handler: suspend (InteractEvent) -> Unit) {
    script.binding.interact = { player -> handler.startCoroutine(InteractEvent(player), Continuation(EmptyCoroutineContext) { it.getOrThrow() }) }
}

fun NodeScript.onUpdate(interval: Int, handler: () -> Unit) {
    var time = 0
    binding.tick = { if (++time % interval == 0) handler() }
}

fun NodeScript.onStop(handler: () -> Unit) { binding.stop = handler }

fun NodeScript.onSave(handler: (NodeContext) -> Unit) { binding.save = { handler(NodeContext(it)) } }

fun NodeScript.onLoad(handler: (NodeContext) -> Unit) { binding.load = { handler(NodeContext(it)) } }
