package flipboard.model

/**
 * The push notification settings of the config, by group: each group's key (such as
 * "PUSH_NOTIFICATION_SETTINGS_GROUP_TITLE_CONTENT") maps to the names of its settings.
 */
class PushNotificationSettingsGrouped : HashMap<String, List<String>>() {
    fun getSettingsForGroup(group: String): List<String>? = get(group)
}
