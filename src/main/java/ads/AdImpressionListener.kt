package ads

/** Told once the impression of the ad it shows has been reported. */
interface AdImpressionListener {
    fun onImpressionLogged()
}
