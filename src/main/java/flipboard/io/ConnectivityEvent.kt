package flipboard.io

/** A change of the device's network, as [NetworkManager.events] posts it: lost, or [ConnectedEvent]. */
open class ConnectivityEvent

/** The device has a network again. */
class ConnectedEvent : ConnectivityEvent()
