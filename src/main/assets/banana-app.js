// The app's page runtime: WebScripts calls these methods from MainActivity.
(() => {
  if (window.__bananaApp) return;
  const media = () => Array.from(document.querySelectorAll("video, audio"));
  const isPlaying = (element) => !element.paused && !element.ended;
  let styleInstalled = false;
  window.__bananaApp = Object.freeze({
    setBackgrounded(flag) {
      if (flag) media().filter(isPlaying).forEach((element) => element.pause());
    },
    installAppStyle() {
      if (styleInstalled) return;
      styleInstalled = true;
      const style = document.createElement("style");
      style.id = "banana-app-style";
      style.textContent = "* { -webkit-tap-highlight-color: transparent; }";
      document.head.appendChild(style);
    },
    closeTopmostDialog() {
      const open = document.querySelectorAll("dialog[open]");
      if (open.length === 0) return false;
      open[open.length - 1].close();
      return true;
    },
    isMediaPlaying() {
      return media().some(isPlaying);
    },
  });
})();
