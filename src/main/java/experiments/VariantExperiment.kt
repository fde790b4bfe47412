package experiments

import com.google.firebase.remoteconfig.FirebaseRemoteConfig

/**
 * The "ngl" layout variant of the main API's feeds, switched on by remote config
 * (key "variant_experiment_ngl"); off when unset.
 */
object VariantExperiment {
    @JvmStatic
    fun isEnabled(): Boolean = FirebaseRemoteConfig.getInstance().getBoolean("variant_experiment_ngl")
}
