/*
 * Declares the empty class PersonHead, which has no fields or methods.
 */
package com.selrelio.activity;

public class PersonHead{

}
