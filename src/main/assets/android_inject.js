/* Injected into each page that the web view shows: a link to a stream or a playlist plays in the app. */
var playable = /\.(pls|m3u|asx|smil|mp3|aac|ogg|flv)([?#]|$)|^(mms|rtsp|rtmp):/i;
var links = document.getElementsByTagName('a');
for (var i = 0; i < links.length; i++) {
  if (playable.test(links[i].href)) {
    links[i].onclick = function () {
      WunderRadio.launchRadioURL(this.href);
      return false;
    };
  }
}
