package totp

import com.google.firebase.auth.FirebaseAuth

// A TOTP second-factor secret handed out at enrollment.
class TotpSecret(
    val sessionInfo: String, val hashAlgorithm: String, val codeLength: Int, val codeIntervalSeconds: Int,
    val enrollmentCompletionDeadline: Long, val sharedSecretKey: String, val auth: FirebaseAuth?
)
