/*
 * Picks a fixed set of eight card strings from the language part of a locale tag. Any language not
 * listed, including a null or blank tag, gets the English set. Each call to of builds a new holder
 * whose final fields are set once by the private constructor. goals() returns the four goal labels
 * in a fixed order: morning, day, evening, sleep.
 */
package com.priledor.mitobreathe.livewidget;

import java.util.Locale;

/** Localised labels for the launcher-widget card chrome. */
final class LiveWidgetLabels {
    /**
     * Fields are only ever assigned through of(), so each set of labels comes from one language
     * case.
     */
    final String channelName;
    final String previous;
    final String next;
    final String streak;
    /** The four daily-goal labels: Morning, Day, Evening, Bedtime. */
    final String morning;
    final String day;
    final String evening;
    /**
     * In English this field holds "Bedtime", not "Sleep".
     */
    final String sleep;

    private LiveWidgetLabels(String channelName, String previous, String next, String streak,
                             String morning, String day, String evening, String sleep) {
        this.channelName = channelName;
        this.previous = previous;
        this.next = next;
        this.streak = streak;
        this.morning = morning;
        this.day = day;
        this.evening = evening;
        this.sleep = sleep;
    }

    /** The four localised goal labels in order. */
    String[] goals() {
        // A new array is built on every call, so changes a caller makes to it do not touch the
        // fields.
        return new String[]{morning, day, evening, sleep};
    }

    static LiveWidgetLabels of(String localeTag) {
        // A null tag becomes "", which matches no case and gives English. Upper case is folded, so
        // "RU" matches "ru".
        String language = localeTag == null ? "" : localeTag.trim().toLowerCase(Locale.ROOT);
        int separator = language.indexOf('-');
        // Only a hyphen counts as a separator: "ru-RU" becomes "ru", but "ru_RU" stays whole and
        // falls to English. A tag that starts with "-" is also kept whole.
        if (separator > 0) {
            language = language.substring(0, separator);
        }
        switch (language) {
            case "ru": return new LiveWidgetLabels("Карточка Митика", "Предыдущая карточка", "Следующая карточка",
                    "Дней подряд!", "Утро", "День", "Вечер", "Ко сну");
            case "uz": return new LiveWidgetLabels("Mitik kartasi", "Oldingi karta", "Keyingi karta",
                    "Kun ketma-ket!", "Ertalab", "Kunduz", "Kechqurun", "Uyqu");
            case "kk": return new LiveWidgetLabels("Митик картасы", "Алдыңғы карта", "Келесі карта",
                    "Күн қатарынан!", "Таң", "Күн", "Кеш", "Ұйқы алдында");
            case "tr": return new LiveWidgetLabels("Mitik kartı", "Önceki kart", "Sonraki kart",
                    "Günlük seri!", "Sabah", "Gündüz", "Akşam", "Uyku");
            case "es": return new LiveWidgetLabels("Tarjeta de Mitik", "Tarjeta anterior", "Tarjeta siguiente",
                    "Días seguidos!", "Mañana", "Día", "Tarde", "Dormir");
            case "fr": return new LiveWidgetLabels("Carte de Mitik", "Carte précédente", "Carte suivante",
                    "Jours de suite!", "Matin", "Journée", "Soir", "Coucher");
            case "de": return new LiveWidgetLabels("Mitik-Karte", "Vorherige Karte", "Nächste Karte",
                    "Tage in Folge!", "Morgen", "Tag", "Abend", "Schlaf");
            case "it": return new LiveWidgetLabels("Scheda di Mitik", "Scheda precedente", "Scheda successiva",
                    "Giorni di fila!", "Mattina", "Giorno", "Sera", "Sonno");
            case "pl": return new LiveWidgetLabels("Karta Mitika", "Poprzednia karta", "Następna karta",
                    "Dni z rzędu!", "Poranek", "Dzień", "Wieczór", "Do snu");
            // Fallback for every language code not matched above.
            default: return new LiveWidgetLabels("Mitik card", "Previous card", "Next card",
                    "Day streak!", "Morning", "Day", "Evening", "Bedtime");
        }
    }
}
