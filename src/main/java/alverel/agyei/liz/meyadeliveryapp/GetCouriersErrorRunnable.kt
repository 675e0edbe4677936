package alverel.agyei.liz.meyadeliveryapp

class GetCouriersErrorRunnable(val listener: GetCouriersListener) : Runnable {
  override fun run() {
    // The dialog is null until onBefore runs, and hiding is skipped then.
    listener.dialog?.hide()
  }
}
