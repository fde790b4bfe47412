package flipboard.activities

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import app.util2.subscribeOnIo
import flipboard.core.R
import flipboard.service.FlipboardManager
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers

/**
 * Signs the user in to an outside service (the "service" extra, an id of the config's services);
 * the form is [ServiceLoginFragment]. It ends with RESULT_OK once signed in, or RESULT_CANCELED
 * when left with back.
 */
class ServiceLoginActivity : FlipboardActivity() {

    override fun getScreenName(): String = "service_login"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(android.R.id.content, ServiceLoginFragment.create(intent.getStringExtra("service").orEmpty()))
                .commit()
        }
    }
}

/**
 * The username and password form of an outside service. It signs in through the service's
 * authentication endpoint on the server (the xauth login when the config names none); the accounts
 * the server then lists become the user's, and the hosting screen ends with RESULT_OK.
 */
class ServiceLoginFragment : Fragment() {

    private lateinit var usernameInput: EditText
    private lateinit var passwordInput: EditText
    private lateinit var errorText: TextView
    private lateinit var submitButton: Button
    private lateinit var busyView: ProgressBar

    private val serviceId: String
        get() = requireArguments().getString(ARG_SERVICE).orEmpty()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.account_login, container, false)
        usernameInput = view.findViewById<EditText>(R.id.account_login_email)!!
        passwordInput = view.findViewById<EditText>(R.id.account_login_password)!!
        errorText = view.findViewById<TextView>(R.id.account_login_error)!!
        submitButton = view.findViewById<Button>(R.id.account_login_submit)!!
        busyView = view.findViewById<ProgressBar>(R.id.account_login_busy)!!
        view.findViewById<TextView>(R.id.account_login_title)!!.text = FlipboardManager.instance.getConfigService(serviceId)?.name ?: serviceId
        view.findViewById<View>(R.id.account_login_name)!!.visibility = View.GONE
        submitButton.setOnClickListener { submit() }
        return view
    }

    private fun submit() {
        val username = usernameInput.text.toString().trim()
        val password = passwordInput.text.toString()
        if (username.isEmpty() || password.isEmpty()) {
            showError(getString(R.string.account_login_missing_fields))
            return
        }
        errorText.visibility = View.GONE
        busyView.visibility = View.VISIBLE
        submitButton.isEnabled = false
        val configService = FlipboardManager.instance.getConfigService(serviceId)
        val flapNetwork = FlipboardManager.instance.apiClient.flapNetwork
        val endpoint = configService?.authenticationEndPoint
        val request = if (endpoint != null) {
            flapNetwork.loginService(endpoint, mapOf((configService.authenticationUserNameKey ?: "username") to username), password)
        } else {
            flapNetwork.loginService(mapOf("username" to username), password, serviceId)
        }
        request.subscribeOnIo()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ info ->
                if (info.success) {
                    FlipboardManager.instance.currentUser.updateServices((info.userInfo ?: info).myServices)
                    activity?.apply {
                        setResult(Activity.RESULT_OK)
                        finish()
                    }
                } else {
                    onFailed(info.errormessage)
                }
            }, { onFailed(null) })
    }

    private fun onFailed(message: String?) {
        if (!isAdded) return
        busyView.visibility = View.GONE
        submitButton.isEnabled = true
        showError(message ?: getString(R.string.account_login_failed))
    }

    private fun showError(message: String) {
        errorText.text = message
        errorText.visibility = View.VISIBLE
    }

    companion object {
        private const val ARG_SERVICE = "service"

        fun create(serviceId: String): ServiceLoginFragment =
            ServiceLoginFragment().apply { arguments = Bundle().apply { putString(ARG_SERVICE, serviceId) } }
    }
}
