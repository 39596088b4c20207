/*
 * Picks a player's story language, falling back to English, and turns prefixed keys into formatted
 * text.
 */
import net.minecraft.server.level.ServerPlayer

class Localization {
    private val keys = listOf("character.terminal", "character.client", "character.unknown", "faction.blog", "faction.science", "faction.cult", "error.story_missing", "error.dialogue")
    /**
     * Lines pair with keys by position, so each language list must keep the order of keys; every
     * key gains the lost_in_space. prefix.
     */
    private val texts = mapOf(
        "en_us" to listOf("Terminal", "Client", "Unknown", "Sunbeam", "Helios", "The Choir", "The story %s is missing.", "The dialogue failed: %s"),
        "ru_ru" to listOf("Терминал", "Заказчик", "Неизвестный", "Sunbeam", "Гелиос", "Хор", "История %s не найдена.", "Диалог прерван: %s"),
    ).mapValues { (_, lines) -> keys.map { "lost_in_space.$it" }.zip(lines).toMap() }

    fun storyLocale(player: ServerPlayer) = player.language.takeIf { it in texts } ?: "en_us"

    /**
     * An unknown key comes back unchanged, e.g. "no.text" gives "no.text".
     */
    fun storyText(player: ServerPlayer, key: String, vararg args: Any) = texts.getValue(storyLocale(player))[key]?.format(*args) ?: key
}
