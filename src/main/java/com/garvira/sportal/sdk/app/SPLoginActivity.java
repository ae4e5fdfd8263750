/*
 * Login activity with no members of its own; it inherits everything from SPLoginBaseActivity.
 */
package com.garvira.sportal.sdk.app;

public class SPLoginActivity extends SPLoginBaseActivity {
}
