package com.obteren.passwordsafe

/**
 * The application class named in the manifest.
 */
class PasswordSafeApplication : AbsPasswordSafeApplication()
