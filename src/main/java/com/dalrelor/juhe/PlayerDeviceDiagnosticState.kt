/*
 * Keeps five diagnostic status labels, which the media-sample, port-offer and command callbacks
 * update. display renders them as five lines, and reset restores the starting labels.
 */
package com.dalrelor.juhe

class PlayerDeviceDiagnosticState {
    private var media = "待检测"
    private var port = "未发送"
    private var activation = "未收到"
    private var brightness = "未收到"
    private var volume = "未收到"

    fun reset() {
        media = "待检测"
        port = "未发送"
        activation = "未收到"
        brightness = "未收到"
        volume = "未收到"
    }

    fun onMediaSample(result: String) {
        media = when (result) {
            "true" -> "是"
            "false" -> "否"
            else -> "检测异常"
        }
    }

    fun onPortOffer(succeeded: Boolean) {
        port = if (succeeded) "成功" else "失败"
    }

    /**
     * END_BRIGHTNESS and DEACTIVATE change no label. BEGIN_BRIGHTNESS and SET_BRIGHTNESS share one
     * brightness label, and a successful ACTIVATE gets its own label.
     */
    fun onCommand(op: PlayerDeviceOp, succeeded: Boolean) {
        val result = if (succeeded) "成功" else "异常"
        when (op) {
            PlayerDeviceOp.ACTIVATE -> activation = if (succeeded) "已收到" else result
            PlayerDeviceOp.BEGIN_BRIGHTNESS,
            PlayerDeviceOp.SET_BRIGHTNESS -> brightness = result
            PlayerDeviceOp.SET_VOLUME -> volume = result
            else -> Unit
        }
    }

    fun display(): String = "播放检测：$media\n通道发送：$port\n网页激活：$activation\n亮度命令：$brightness\n音量命令：$volume"
}
