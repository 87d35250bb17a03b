/*
 * Declares InviteCodeAct, an empty class with no fields or methods.
 */
package com.selrelio.activity;

public class InviteCodeAct {

}
