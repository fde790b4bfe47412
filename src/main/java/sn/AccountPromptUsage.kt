package sn

import flipboard.toolbox.usage.UsageEvent

/** Usage events of the prompts that ask a signed-out user to make an account: shown, and accepted. */
object AccountPromptUsage {
    fun logShown(type: UsageEvent.EventDataType, method: UsageEvent.MethodEventData) =
        log(UsageEvent.EventAction.display, type, method)

    fun logAccepted(type: UsageEvent.EventDataType, method: UsageEvent.MethodEventData) =
        log(UsageEvent.EventAction.tap_action, type, method)

    private fun log(action: UsageEvent.EventAction, type: UsageEvent.EventDataType, method: UsageEvent.MethodEventData) {
        UsageEvent.create(action, UsageEvent.EventCategory.general)
            .set(UsageEvent.CommonEventData.type, type)
            .set(UsageEvent.CommonEventData.method, method)
            .submit()
    }
}
