/*
 * Keeps each player's quest state in persistent data as JSON: the shots taken and lists of quest
 * ids that were briefed, started and debriefed. A task's progress is the count of shots whose
 * subject matches it, and a quest is complete when every task is met. The queries choose what
 * comes next: a pending debriefing, the current objective, or the next unbriefed quest only while
 * no objective is open.
 */
import Quest_list.Quest
import Quest_list.Task
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import net.minecraft.server.level.ServerPlayer
import ru.hollowhorizon.hollowengine.common.data.DataKey
import ru.hollowhorizon.hollowengine.common.data.Sync
import ru.hollowhorizon.hollowengine.common.data.data
import ru.hollowhorizon.hollowengine.common.scripting.annotations.Import

@Import(file = ["quest_list.kts"])
class Quests(private val questList: Quest_list) {
    val KNOWS_FACTIONS = DataKey("knows_factions", Boolean.serializer(), { false }, Sync.NEVER)
    val SHOTS = DataKey("shots", ListSerializer(Shot.serializer()), { emptyList() }, Sync.NEVER)
    val BRIEFED = idList("briefed")
    val STARTED = idList("started")
    val DEBRIEFED = idList("debriefed")

    /**
     * Gives an empty string when no shot has been taken.
     */
    fun lastShotBiome(player: ServerPlayer) = player.get(SHOTS).lastOrNull()?.biome ?: ""

    fun lastShotSubject(player: ServerPlayer) = player.get(SHOTS).lastOrNull()?.subject ?: ""

    /**
     * Returns have to need, e.g. two fern shots against Task("fern", 3) give 2 to 3.
     */
    fun progress(task: Task, player: ServerPlayer) = player.get(SHOTS).count { it.subject == task.subject } to task.count

    fun markBriefed(player: ServerPlayer, quest: Quest) = mark(player, BRIEFED, quest)

    fun startQuest(player: ServerPlayer, quest: Quest) = mark(player, STARTED, quest)

    fun markDebriefed(player: ServerPlayer, quest: Quest) = mark(player, DEBRIEFED, quest)

    fun completedQuests(player: ServerPlayer) = started(player).filter { quest -> quest.tasks.all { isMet(it, player) } }

    /**
     * Finds the first unmet task of the first started quest in catalog order, with its quest, or
     * null when none is started or all are met.
     */
    fun currentObjective(player: ServerPlayer) =
        started(player).firstNotNullOfOrNull { quest -> quest.tasks.firstOrNull { !isMet(it, player) }?.let { quest to it } }

    /**
     * For example, after three fern shots in field_survey the objective is crater, at index 1;
     * with no objective the result is also 0.
     */
    fun activeStep(player: ServerPlayer) = currentObjective(player)?.let { (quest, task) -> quest.tasks.indexOf(task) } ?: 0

    /**
     * Quests with no debriefing address are skipped.
     */
    fun nextDebriefing(player: ServerPlayer) = completedQuests(player).firstOrNull { it.debriefing != null && it.id !in player.get(DEBRIEFED) }

    /**
     * Null while any started quest has an unmet task; otherwise gives the first catalog quest not
     * yet briefed, even one that has no briefing address.
     */
    fun nextBriefing(player: ServerPlayer) = questList.quests.firstOrNull { it.id !in player.get(BRIEFED) }.takeIf { currentObjective(player) == null }

    fun questStoryAddresses() = questList.quests.flatMap { listOfNotNull(it.briefing, it.debriefing) }

    private fun started(player: ServerPlayer) = questList.quests.filter { it.id in player.get(STARTED) }

    private fun isMet(task: Task, player: ServerPlayer) = progress(task, player).let { (have, need) -> have >= need }

    private fun mark(player: ServerPlayer, key: DataKey<List<String>>, quest: Quest) {
        // Appends without a check, so marking twice stores the id twice.
        player.data[key] = player.get(key) + quest.id
    }

    private fun idList(name: String) = DataKey(name, ListSerializer(String.serializer()), { emptyList() }, Sync.NEVER)

    /**
     * Falls back to the key's default when nothing is stored.
     */
    private fun <T> ServerPlayer.get(key: DataKey<T>) = data[key] ?: key.default()

    @Serializable
    class Shot(val biome: String, val subject: String)
}
