package com.elvavia.hybridwebapp.activity

/**
 * Error thrown on purpose from the settings screen to test crash reporting.
 * */
class CrashTest(message:String) :Error(message)
