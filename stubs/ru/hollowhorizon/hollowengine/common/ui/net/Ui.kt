// Stand-in for HollowEngine's UI: a session keeps each value as JSON and shows the player each change.
package ru.hollowhorizon.hollowengine.common.ui.net

import kotlinx.serialization.json.Json
import net.minecraft.nbt.CompoundTag
import net.minecraft.server.level.ServerPlayer
import ru.hollowhorizon.hollowengine.common.data.DataKey

class UiSession(val player: ServerPlayer) {
    private val values = HashMap<String, String>()
    var event: (CompoundTag) -> Unit = {}
    private var closeHandler = {}

    fun <T> put(key: DataKey<T>, value: T) = Json.encodeToString(key.serializer, value).let {
        if (values.put(key.name, it) != it) player.show("ui ${key.name} = $it")
    }

    fun edit(block: UiSession.() -> Unit) = block()

    fun onEvent(handler: (CompoundTag) -> Unit) { event = handler }

    fun onClose(handler: () -> Unit) { closeHandler = handler }

    fun close() = player.show("ui closed").also { closeHandler() }
}

fun ServerPlayer.openUi(id: String, setup: UiSession.() -> Unit) = show("ui $id").let { UiSession(this).apply(setup) }

fun showAllHudLayers(player: ServerPlayer) = player.show("hud shown")
