// Stand-in for HollowEngine's dialogues: one line is shown, and it runs until the host ends it.
package ru.hollowhorizon.hollowengine.common.dialogue

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import net.minecraft.nbt.CompoundTag
import net.minecraft.server.level.ServerPlayer
import ru.hollowhorizon.hollowengine.common.entities.NpcEntity

sealed interface DialogueResult {
    object Finished : DialogueResult
    object Interrupted : DialogueResult
    class Failed(val error: Throwable) : DialogueResult
}

class DialogueCharacter(val name: String) {
    companion object {
        fun of(npc: NpcEntity, name: String) = DialogueCharacter(name)
        fun of(player: ServerPlayer) = DialogueCharacter(player.name)
        fun of(name: String) = DialogueCharacter(name)
    }
}

data class StoryString(val value: String)

data class StoryNumber(val value: Int)

class StoryReleaseCameraPacket(ticks: Int) { fun send(player: ServerPlayer) = player.show("camera released") }

class DialogueScope {
    val names = ArrayList<String>()
    val values = LinkedHashMap<String, Any>()
    fun character(name: String, character: DialogueCharacter) = names.add(character.name)
    fun variables(block: MutableMap<String, Any>.() -> Unit) = values.block()
}

class DialogueController(val address: String, setup: DialogueController.() -> Unit) {
    private var locale = ""
    private var plays = 0
    var isRunning = false
        private set

    init { setup() }

    fun setLocale(language: String) { locale = language }

    fun save(id: String, tag: CompoundTag) = tag.putString(id, "$plays")

    fun load(id: String, tag: CompoundTag) { plays = tag.getString(id).toInt() }

    suspend fun start(player: ServerPlayer, block: DialogueScope.() -> Unit): DialogueResult {
        if (player in running) return DialogueResult.Failed(IllegalStateException("already in a dialogue"))
        val scope = DialogueScope().apply(block)
        player.show("$address $locale played ${plays++}: ${scope.names} ${scope.values}")
        isRunning = true
        return suspendCoroutine<DialogueResult> { running[player] = it }.also { isRunning = false }
    }

    companion object {
        private val running = HashMap<ServerPlayer, Continuation<DialogueResult>>()

        fun end(player: ServerPlayer, result: DialogueResult) = running.remove(player)?.resume(result)
    }
}
