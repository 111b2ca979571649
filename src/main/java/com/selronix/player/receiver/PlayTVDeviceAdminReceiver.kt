package com.selronix.player.receiver

import android.app.admin.DeviceAdminReceiver

/**
 * Componente de administração do dispositivo (DeviceOwnerHelper): com o app como device owner
 * (`dpm set-device-owner com.selronix.player/.receiver.PlayTVDeviceAdminReceiver`) o reboot remoto
 * e a instalação silenciosa de updates funcionam.
 */
class PlayTVDeviceAdminReceiver : DeviceAdminReceiver()
