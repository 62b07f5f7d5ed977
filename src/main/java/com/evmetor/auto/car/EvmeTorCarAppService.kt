package com.evmetor.auto.car

import android.content.Intent

import androidx.car.app.CarAppService
import androidx.car.app.Screen
import androidx.car.app.Session
import androidx.car.app.validation.HostValidator

/** The car start: Android Auto binds this service, and its session shows EvmeTorCarScreen. */
class EvmeTorCarAppService : CarAppService() {

    override fun createHostValidator(): HostValidator = HostValidator.ALLOW_ALL_HOSTS_VALIDATOR

    override fun onCreateSession(): Session = object : Session() {
        override fun onCreateScreen(intent: Intent): Screen = EvmeTorCarScreen(carContext)
    }
}
