/*
 * An NPC-attached quest terminal. Interacting with it first plays a pending debriefing, otherwise
 * a pending briefing that then starts the quest, and otherwise opens a quest log UI. Dialogue
 * controllers are cached per player, story language and story address. Their state is written into
 * one compound under DIALOGUE_SAVES on save and rebuilt lazily after load, while older per-address
 * tags are carried along until migrated. Open log sessions are refreshed every 20 ticks with the
 * current objective and completed-quest count, and are all closed when the script stops.
 */
import java.util.UUID
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.serializer
import net.minecraft.nbt.CompoundTag
import net.minecraft.server.MinecraftServer
import net.minecraft.server.level.ServerPlayer
import ru.hollowhorizon.hollowengine.common.data.DataKey
import ru.hollowhorizon.hollowengine.common.data.Sync
import ru.hollowhorizon.hollowengine.common.data.data
import ru.hollowhorizon.hollowengine.common.dialogue.DialogueCharacter
import ru.hollowhorizon.hollowengine.common.dialogue.DialogueController
import ru.hollowhorizon.hollowengine.common.dialogue.DialogueResult
import ru.hollowhorizon.hollowengine.common.dialogue.StoryNumber
import ru.hollowhorizon.hollowengine.common.dialogue.StoryReleaseCameraPacket
import ru.hollowhorizon.hollowengine.common.dialogue.StoryString
import ru.hollowhorizon.hollowengine.common.entities.NpcEntity
import ru.hollowhorizon.hollowengine.common.scripting.annotations.Attach
import ru.hollowhorizon.hollowengine.common.scripting.annotations.Import
import ru.hollowhorizon.hollowengine.common.scripting.nodes.NodeBinding
import ru.hollowhorizon.hollowengine.common.scripting.nodes.NodeScript
import ru.hollowhorizon.hollowengine.common.scripting.nodes.ticks
import ru.hollowhorizon.hollowengine.common.scripting.nodes.onInteract
import ru.hollowhorizon.hollowengine.common.scripting.nodes.onLoad
import ru.hollowhorizon.hollowengine.common.scripting.nodes.onSave
import ru.hollowhorizon.hollowengine.common.scripting.nodes.onStop
import ru.hollowhorizon.hollowengine.common.scripting.nodes.onUpdate
import ru.hollowhorizon.hollowengine.common.scripting.story.functions.player.send
import ru.hollowhorizon.hollowengine.common.ui.net.UiSession
import ru.hollowhorizon.hollowengine.common.ui.net.openUi
import ru.hollowhorizon.hollowengine.common.ui.net.showAllHudLayers
import kotlin.script.experimental.jvm.runCompiledScript

@Attach(NpcEntity::class)
@Import(file = ["quests.kts", "quest_list.kts", "localization.kts"])
class Computer_node(
    path: String,
    binding: NodeBinding,
    private val quests: Quests,
    private val questList: Quest_list,
    private val localization: Localization,
    private val minecraftServer: MinecraftServer,
    private val npc: NpcEntity,
) : NodeScript(path, binding) {
    /**
     * These keys are written into the log UI by openLog at creation and by the periodic refresh;
     * the defaults describe a terminal with no active objective.
     */
    val Order = DataKey("order", QuestView.serializer(), { QuestView() }, Sync.NEVER)
    val Header = DataKey("header", String.serializer(), { "lost_in_space.character.terminal" }, Sync.NEVER)
    val DoneCount = DataKey("done", Int.serializer(), { 0 }, Sync.NEVER)
    /**
     * At most one session per player UUID is kept here: openLog closes any previous one, and a
     * session's onClose removes its own entry.
     */
    val logSessions = HashMap<UUID, UiSession>()
    /**
     * Keyed by "uuid|language|address" as built in controllerFor, so one player can hold separate
     * progress per language.
     */
    val dialogues = HashMap<String, DialogueController>()
    /**
     * Holds every controller's saved state under its id; filled from the load tag and flushed into
     * by the live controllers on save.
     */
    var savedDialogues = CompoundTag()
    /**
     * Per-address state found at top level of the load tag; an entry is consumed the first time a
     * ru_ru controller for that address is created.
     */
    var legacyDialogues = CompoundTag()

    val DIALOGUE_SAVES = "lost_in_space:localized_dialogues"

    init {
        // Only server players are handled, and any dialogue still running blocks new interactions
        // for everyone.
        npc.onInteract(this) { event ->
            val player = event.player as? ServerPlayer ?: return@onInteract
            if (dialogues.values.any(DialogueController::isRunning)) return@onInteract
            val pending = quests.nextDebriefing(player)
            // A pending debriefing takes priority; it is marked done only when play reports a
            // finished dialogue, and the click ends here either way. A pending quest without a
            // debriefing key falls through to briefings.
            pending?.debriefing?.let { key ->
                if (play(key, player)) quests.markDebriefed(player, pending)
                return@onInteract
            }
            val quest = quests.nextBriefing(player)
            if (quest != null) {
                // The quest starts only after its briefing dialogue finishes; an interrupted
                // briefing leaves it pending for the next click.
                quest.briefing?.let { key ->
                    if (play(key, player)) {
                        quests.markBriefed(player, quest)
                        quests.startQuest(player, quest)
                    }
                    return@onInteract
                }
                // A quest without a briefing starts immediately.
                quests.markBriefed(player, quest)
                quests.startQuest(player, quest)
                return@onInteract
            }
            // With nothing to brief or debrief, the click opens the quest log.
            openLog(player)
        }

        onUpdate(20.ticks) {
            // Nothing to refresh while no log is open; otherwise only online players with a
            // session are updated.
            if (logSessions.isEmpty()) return@onUpdate
            server.playerList.players.forEach { player ->
                logSessions[player.uuid]?.edit {
                    put(Order, orderView(player))
                    put(DoneCount, quests.completedQuests(player).size)
                }
            }
        }

        onStop {
            // Iterates a copy because closing a session runs its onClose, which removes it from
            // this map.
            logSessions.values.toList().forEach(UiSession::close)
            logSessions.clear()
        }

        onSave { context ->
            dialogues.forEach { (id, controller) -> controller.save(id, savedDialogues) }
            context.tag.put(DIALOGUE_SAVES, savedDialogues.copy())
            // Each story address is removed from the top-level tag and re-added only if its legacy
            // state was never migrated, so migrated addresses stop being written.
            quests.questStoryAddresses().forEach { script ->
                context.tag.remove(script)
                legacyDialogues.get(script)?.let { context.tag.put(script, it.copy()) }
            }
        }
        onLoad { context ->
            savedDialogues = context.tag.getCompound(DIALOGUE_SAVES).copy()
            legacyDialogues = CompoundTag()
            quests.questStoryAddresses().forEach { script ->
                context.tag.get(script)?.let { legacyDialogues.put(script, it.copy()) }
            }
            // Cached controllers are dropped so controllerFor recreates them from the freshly
            // loaded state.
            dialogues.clear()
        }
    }

    /**
     * Returns null for addresses that are not quest stories. Otherwise it returns the cached
     * controller or creates one, restoring saved state by id or, failing that, legacy state.
     */
    fun controllerFor(address: String, player: ServerPlayer): DialogueController? {
        if (address !in quests.questStoryAddresses()) return null
        val language = localization.storyLocale(player)
        // Each language owns its conversation state; legacy per-address saves are migrated into the ru_ru state.
        val id = "${player.uuid}|$language|$address"
        return dialogues.getOrPut(id) {
            DialogueController(address) { setLocale(language) }.also { controller ->
                if (savedDialogues.contains(id)) controller.load(id, savedDialogues)
                else if (language == "ru_ru" && legacyDialogues.contains(address)) {
                    controller.load(address, legacyDialogues)
                    // Removing the legacy entry keeps it from being loaded twice and from being
                    // re-saved at top level.
                    legacyDialogues.remove(address)
                }
            }
        }
    }

    /**
     * Returns true only when the dialogue reaches DialogueResult.Finished; a missing story or a
     * failure also messages the player.
     */
    suspend fun play(address: String, player: ServerPlayer): Boolean {
        val controller = controllerFor(address, player) ?: run {
            player.send(localization.storyText(player, "lost_in_space.error.story_missing", address))
            return false
        }
        val result = controller.start(player) {
            // Until the player knows the factions, the three speakers show generic client or
            // unknown labels instead of faction titles.
            val knows = player.data[quests.KNOWS_FACTIONS] == true
            character("Терминал", DialogueCharacter.of(npc, localization.storyText(player, "lost_in_space.character.terminal")))
            character("Я", DialogueCharacter.of(player))
            character("Sunbeam", DialogueCharacter.of(localization.storyText(player, if (knows) questList.BLOG.title else "lost_in_space.character.client")))
            character("Гелиос", DialogueCharacter.of(localization.storyText(player, if (knows) questList.SCIENCE.title else "lost_in_space.character.client")))
            character("Хор", DialogueCharacter.of(localization.storyText(player, if (knows) questList.CULT.title else "lost_in_space.character.unknown")))
            variables {
                put("biome", StoryString(quests.lastShotBiome(player)))
                put("subject", StoryString(quests.lastShotSubject(player)))
                put("shots", StoryNumber(quests.completedQuests(player).size))
            }
        }
        // Any ending other than Finished sends the camera release packet and restores the HUD
        // layers.
        if (result !is DialogueResult.Finished) {
            StoryReleaseCameraPacket(400).send(player)
            showAllHudLayers(player)
        }
        if (result is DialogueResult.Failed) {
            // A failure without a message still sends the error text, with an empty detail.
            player.send(localization.storyText(player, "lost_in_space.error.dialogue", result.error.message ?: ""))
            return false
        }
        return result is DialogueResult.Finished
    }

    fun openLog(player: ServerPlayer) {
        logSessions.remove(player.uuid)?.close()
        val session = player.openUi("lost_in_space:quest_log") {
            put(Header, "lost_in_space.character.terminal")
            put(Order, orderView(player))
            put(DoneCount, quests.completedQuests(player).size)
            onEvent { event ->
                if (event.getString("action") == "close") close()
            }
            onClose { logSessions.remove(player.uuid) }
        }
        logSessions[player.uuid] = session
    }

    fun orderView(player: ServerPlayer): QuestView {
        // With no current objective the log shows an empty default view.
        val (quest, task) = quests.currentObjective(player) ?: return QuestView()
        val (have, need) = quests.progress(task, player)
        // Progress appears only for multi-count tasks: have 2 and need 5 gives "2 / 5", while need
        // 1 gives "". The step is made one-based from activeStep, and rewards that produce null
        // for this player are dropped.
        return QuestView(
            id = quest.id,
            title = quest.title,
            summary = quest.summary,
            faction = if (player.data[quests.KNOWS_FACTIONS] == true) quest.faction.title else "",
            accent = quest.faction.accent,
            task = task.text,
            progress = "$have / $need".takeIf { need > 1 } ?: "",
            step = quests.activeStep(player) + 1,
            total = quest.tasks.size,
            rewards = quest.rewards.mapNotNull { it(player) }.map { "${it.count}|${it.descriptionId}" },
        )
    }

    /**
     * Serializable snapshot sent to the log UI; every field has a default so an empty instance
     * stands for "no objective".
     */
    @Serializable
    data class QuestView(
        val id: String = "",
        val title: String = "",
        val summary: String = "",
        val faction: String = "",
        val accent: String = "#8899aa",
        val task: String = "",
        val progress: String = "",
        val step: Int = 0,
        val total: Int = 0,
        val rewards: List<String> = emptyList(),
    )

    companion object {
        /**
         * Entry point that hands the script class and arguments to runCompiledScript.
         */
        @JvmStatic
        fun main(args: Array<String>) = runCompiledScript(Computer_node::class.java, *args)
    }
}
