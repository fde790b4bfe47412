package app.feed

/** The share actions that close a shareable section's feed; an edition's ([isEdition], its items numbered) says so. */
class PackageActionsItem(val isEdition: Boolean) : PackageItem(CardType.Type.ItemViewType.PACKAGE_ACTIONS, false, false, false)
