/*
 * Declares a class with no members and no supertype.
 */
package com.privizo.ui.activity;

public class UserSettingActivity {
}
