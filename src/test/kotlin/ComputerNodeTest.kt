/*
 * Drives ConsoleHost with command lines and checks what players were shown, their stored data and
 * the node's quest view. Assertions index the players' shown lists, so every printed line counts,
 * and ids reads a stored JSON list as raw text.
 */
import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.startCoroutine
import net.minecraft.nbt.CompoundTag
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ComputerNodeTest {
    /**
     * JUnit makes a new instance for each test, so each test gets a fresh host.
     */
    val host = ConsoleHost()
    val briefing = "lost_in_space:first_light/briefing"
    val A get() = host.players.getValue("A")

    fun run(vararg lines: String) = lines.forEach(host::command)
    fun shown(name: String = "A") = host.players.getValue(name).shown
    fun saw(text: String, name: String = "A") = shown(name).any { it.startsWith(text) }
    /**
     * Gives the raw JSON under the key, or "" when it was never set.
     */
    fun ids(key: String) = A.persistentData.getString(key)
    fun view() = host.node.orderView(A)
    /**
     * The list stays empty while the dialogue is suspended and holds play's result once it ends.
     */
    fun play(address: String) = ArrayList<Boolean>().also { played ->
        suspend { host.node.play(address, A) }.startCoroutine(Continuation(EmptyCoroutineContext) { played += it.getOrThrow() })
    }

    @Test
    fun briefingReadToTheEndStartsTheQuest() {
        run("join A", "use A", "read A", "use A")
        assertTrue(ids("started") == "[\"first_light\"]" && saw("ui lost_in_space:quest_log"))
    }

    @Test
    fun briefingLeftUnreadIsPlayedAgain() {
        run("join A", "use A", "leave A", "join A", "use A")
        // Four lines: the briefing, then camera released and hud shown after the interruption,
        // then the briefing again, with briefed still unset.
        assertEquals(listOf("camera released", "hud shown", "", 4), listOf(shown()[1], shown()[2], ids("briefed"), shown().size))
    }

    @Test
    fun debriefingPlaysFirstAndQuestWithoutBriefingStartsAtOnce() {
        // The sunrise shot meets first_light's only task, so the next use plays its debriefing.
        run("join A", "use A", "read A", "shot A plains sunrise", "use A", "leave A", "use A")
        assertTrue(ids("debriefed") == "" && saw("lost_in_space:first_light/debriefing en_us played 1"))
        run("read A", "use A")
        assertEquals(listOf("[\"first_light\"]", "[\"first_light\",\"field_survey\"]", 5), listOf(ids("debriefed"), ids("started"), shown().size))
    }

    @Test
    fun usesAreIgnoredWhileAnyDialogueRuns() {
        // B's use and A's second use are both ignored while A's briefing runs.
        run("join A", "join B", "use A", "use B", "use A")
        assertEquals(listOf(1, 0), listOf(shown().size, shown("B").size))
    }

    @Test
    fun questLog() {
        // Nothing new reaches the log in the first 19 ticks, and the twentieth tick pushes order
        // and done.
        run("join A", "join B", "use A", "read A", "use A", "use B", "read B", "use B", "use A", "shot A plains sunrise", "tick 19")
        assertEquals(listOf("ui closed", "ui lost_in_space:quest_log", 10), listOf(shown()[5], shown()[6], shown().size))
        run("tick")
        assertEquals(listOf("ui order = {}", "ui done = 1"), shown().takeLast(2))
        run("restart")
        // Restart closes both open logs and leaves no sessions.
        assertEquals(listOf("ui closed", "ui closed", 0), listOf(shown().last(), shown("B").last(), host.node.logSessions.size))
        run("use B", "click B close")
        // B's close click removes its session.
        assertEquals(listOf(11, 0), listOf(shown("B").size, host.node.logSessions.size))
    }

    @Test
    fun orderView() {
        run("join A")
        assertEquals(Computer_node.QuestView(), view())
        run("use A", "read A")
        // faction stays empty until knows_factions is set.
        assertEquals(listOf("", "", listOf("8|item.lost_in_space.film")), view().run { listOf(faction, progress, rewards) })
        // Stores the raw JSON true, which the data key decodes as a Boolean.
        A.persistentData.putString("knows_factions", "true")
        run("shot A plains sunrise", "use A", "read A", "use A", "shot A swamp fern")
        // One fern of three, after first_light was debriefed and field_survey started.
        assertEquals(listOf("lost_in_space.faction.science", "1 / 3"), view().run { listOf(faction, progress) })
        assertTrue(shown()[1].contains("[Terminal, A, Sunbeam, Helios, The Choir]"))
    }

    @Test
    fun dialogueStateIsSavedPerPlayerAndLanguageAndLegacyMigratesOnce() {
        // Legacy tag: a bare play count of 5 under the briefing address.
        host.node = host.attach(CompoundTag().apply { putString(briefing, "5") })
        run("join A ru_ru", "join E", "restart", "use E", "leave E", "use A", "leave A", "restart", "use A", "leave A", "join R ru_ru", "use R")
        // E's English count starts at 0, A's Russian count reaches 6 after the migrated 5 was
        // played once, and R starts at 0, so only A received the legacy count.
        assertTrue(saw("$briefing en_us played 0", "E") && saw("$briefing ru_ru played 6") && saw("$briefing ru_ru played 0", "R"))
    }

    @Test
    fun playTellsThePlayerOfAMissingStoryOrAFailedDialogueInItsLanguage() {
        run("join A ru_ru")
        assertEquals(listOf(false), play("lost_in_space:nowhere"))
        run("use A")
        // A's briefing is already running, so a second start fails with already in a dialogue and
        // play yields false.
        assertEquals(listOf(false), play(briefing))
        assertTrue(saw("История lost_in_space:nowhere не найдена.") && saw("Диалог прерван: already in a dialogue"))
    }

    @Test
    fun localizationFallsBackToEnglishAndToTheKey() {
        run("join A de_de")
        // de_de falls back to English, and an unknown key comes back unchanged.
        assertEquals(listOf("The story x is missing.", "no.text"), listOf("lost_in_space.error.story_missing", "no.text").map { Localization().storyText(A, it, "x") })
    }
}
