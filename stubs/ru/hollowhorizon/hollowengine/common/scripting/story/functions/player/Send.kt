// Stand-in for HollowEngine's story functions.
package ru.hollowhorizon.hollowengine.common.scripting.story.functions.player

import net.minecraft.server.level.ServerPlayer

fun ServerPlayer.send(text: String) = show(text)
