package com.flipboard.customFeed

import androidx.lifecycle.DefaultLifecycleObserver

// Relies on the interface's default callbacks
class LifecycleObserverStub : DefaultLifecycleObserver
