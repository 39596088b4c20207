/*
 * Defines the quest catalog, made of factions with accent colours, tasks counted by subject, and
 * quests that join a faction, optional briefing and debriefing story addresses, tasks and
 * per-player reward builders. Ids and subjects form text keys, e.g.
 * lost_in_space.quest.first_light and its .summary.
 */
import net.minecraft.server.level.ServerPlayer
import net.minecraft.world.item.ItemStack

class Quest_list {
    class Faction(val title: String, val accent: String)

    /**
     * count is how many shots of subject a task needs, as read by Quests.progress.
     */
    class Task(val subject: String, val count: Int) {
        val text = "lost_in_space.task.$subject"
    }

    /**
     * A reward builder may give null for a player.
     */
    class Quest(
        val id: String,
        val faction: Faction,
        val briefing: String?,
        val debriefing: String?,
        val tasks: List<Task>,
        val rewards: List<(ServerPlayer) -> ItemStack?> = emptyList(),
    ) {
        val title = "lost_in_space.quest.$id"
        val summary = "$title.summary"
    }

    val BLOG = Faction("lost_in_space.faction.blog", "#f2a33a")
    val SCIENCE = Faction("lost_in_space.faction.science", "#3a9cf2")
    val CULT = Faction("lost_in_space.faction.cult", "#9b3af2")

    /**
     * Catalog order matters, because briefings and objectives are picked first-match in this
     * order.
     */
    val quests = listOf(
        Quest(
            "first_light", BLOG, "lost_in_space:first_light/briefing", "lost_in_space:first_light/debriefing",
            listOf(Task("sunrise", 1)), listOf { ItemStack("item.lost_in_space.film", 8) },
        ),
        Quest("field_survey", SCIENCE, null, "lost_in_space:field_survey/debriefing", listOf(Task("fern", 3), Task("crater", 1))),
    )
}
