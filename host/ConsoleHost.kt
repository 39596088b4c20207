// Console host: does HollowEngine's part for Computer_node; each typed line is a player's action.
import net.minecraft.nbt.CompoundTag
import net.minecraft.server.MinecraftServer
import net.minecraft.server.level.ServerPlayer
import ru.hollowhorizon.hollowengine.common.data.data
import ru.hollowhorizon.hollowengine.common.dialogue.DialogueController
import ru.hollowhorizon.hollowengine.common.dialogue.DialogueResult
import ru.hollowhorizon.hollowengine.common.entities.NpcEntity
import ru.hollowhorizon.hollowengine.common.scripting.nodes.NodeBinding

/**
 * One host owns a server, an NPC, players kept by name and the quest data, and each command acts
 * on the binding's hooks, the node or the dialogue controller.
 */
class ConsoleHost {
    val server = MinecraftServer()
    val npc = NpcEntity()
    val players = HashMap<String, ServerPlayer>()
    val questList = Quest_list()
    val quests = Quests(questList)
    lateinit var binding: NodeBinding
    /**
     * Declared last because attach reads server, npc, quests and questList, which are set in
     * declaration order above it.
     */
    var node = attach(CompoundTag())

    /**
     * Builds a fresh binding and node, then feeds world to binding.load, so a load hook that the
     * node set while being constructed receives the saved tag.
     */
    fun attach(world: CompoundTag): Computer_node {
        binding = NodeBinding(server)
        return Computer_node("computer_node.kts", binding, quests, questList, Localization(), server, npc).also { binding.load(world) }
    }

    fun command(line: String) {
        val word = line.split(" ")
        // Lazy, so join, which creates the player, and tick, which names none, never look it up;
        // an unknown name throws when it is used.
        val player by lazy { players.getValue(word[1]) }
        // Players stay in the map after leave, so a later join gets the same object and data;
        // restart saves into a new tag and stops the old binding before reattaching.
        when (word[0]) {
            "join" -> server.playerList.players += players.getOrPut(word[1]) { ServerPlayer(word[1], word.getOrElse(2) { "en_us" }) }
            "use" -> binding.interact(player)
            "read" -> DialogueController.end(player, DialogueResult.Finished)
            "leave" -> server.playerList.players.remove(player).also { DialogueController.end(player, DialogueResult.Interrupted) }
            "shot" -> player.data[quests.SHOTS] = (player.data[quests.SHOTS] ?: emptyList()) + Quests.Shot(word[2], word[3])
            "tick" -> repeat(word.getOrElse(1) { "1" }.toInt()) { binding.tick() }
            "click" -> node.logSessions[player.uuid]?.event(CompoundTag().apply { putString("action", word[2]) })
            "restart" -> node = attach(CompoundTag().also(binding.save).also { binding.stop() })
        }
    }
}

fun main() {
    val host = ConsoleHost()
    // readLine gives null at end of input, which ends the sequence.
    generateSequence(::readLine).forEach(host::command)
    host.binding.stop()
}
