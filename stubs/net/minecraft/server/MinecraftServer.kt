// Stand-in for Minecraft's server.
package net.minecraft.server

import net.minecraft.server.level.ServerPlayer

class MinecraftServer { val playerList = PlayerList() }

/**
 * Unlike Minecraft's PlayerList, which adds a player when it joins and removes it when it leaves,
 * this list changes only when code edits it directly.
 */
class PlayerList { val players = ArrayList<ServerPlayer>() }
