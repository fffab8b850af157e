// The page's tests: index.html in jsdom with a recording Native object, answered as MainActivity does.
const { test } = require('node:test');
const assert = require('node:assert');
const fs = require('node:fs');
const path = require('node:path');
const { JSDOM } = require('jsdom');

const html = fs.readFileSync(path.join(__dirname, '../../main/assets/www/index.html'), 'utf8');
const LIST = 'https://example.org/list.m3u';
const M3U = `#EXTM3U url-tvg="https://example.org/guide.xml"
#EXTINF:-1 tvg-id="one" group-title="Haber" catchup-source="https://example.org/one?from={utc}&to={utcend}&d={duration}",Kanal Bir
https://example.org/one.m3u8
#EXTINF:-1 tvg-id="two" group-title="Haber",Kanal İki
https://example.org/two.m3u8
#EXTINF:-1 group-title="Dizi",Bölüm 1
https://example.org/s1e1.mp4
#EXTINF:-1 group-title="Dizi",Bölüm 2
https://example.org/s1e2.mkv?x=1`;

function page({ language = 'tr-TR', storage = {}, playlist = M3U } = {}) {
  const calls = [];
  const { window } = new JSDOM(html, {
    url: 'https://appassets.androidplatform.net/index.html', runScripts: 'dangerously',
    beforeParse(window) {
      Object.defineProperty(window.navigator, 'language', { value: language });
      for (const [key, value] of Object.entries(storage)) window.localStorage.setItem(key, value);
      window.Native = Object.fromEntries(['open', 'control', 'request'].map(name => [name, json => calls.push({ method: name, ...JSON.parse(json) })]));
    },
  });
  const p = {
    window, calls,
    $: id => window.document.getElementById(id),
    last: method => calls.filter(call => call.method === method).at(-1),
    send: event => window.onNativeEvent(JSON.parse(JSON.stringify(event))),
    answer: (body, status = 200) => p.send({ type: 'response', id: p.last('request').id, status, url: p.last('request').url, body }),
    action: (action, extra) => p.send({ type: 'action', action, ...extra }),
    buttons: list => [...p.$(list).querySelectorAll('button')].map(button => button.textContent),
    click: (list, text) => [...p.$(list).querySelectorAll('button')].find(button => button.textContent.includes(text)).click(),
  };
  if (playlist) {
    p.$('url').value = LIST;
    p.$('load').click();
    p.answer(playlist);
  }
  return p;
}

test('playlist: loaded with Native.request, parsed, remembered, and failures shown', () => {
  const p = page();
  assert.strictEqual(p.last('request').url, LIST);
  assert.deepStrictEqual(p.buttons('list'), ['Kanal Bir · Haber', 'Kanal İki · Haber', 'Bölüm 1 · Dizi', 'Bölüm 2 · Dizi']);
  const again = page({ storage: { playlist: LIST }, playlist: null });
  assert.strictEqual(again.last('request').url, LIST);
  again.send({ type: 'response', id: again.last('request').id, error: 'INVALID_URL' });
  assert.match(again.$('status').textContent, /INVALID_URL/);
  again.$('load').click();
  again.answer('Not Found', 404);
  assert.match(again.$('status').textContent, /HTTP 404/);
  assert.deepStrictEqual(again.buttons('list'), []);
});

test('demo clips open as recordings from the bundled assets', () => {
  const p = page({ playlist: null });
  assert.deepStrictEqual(p.buttons('demos'), ['test-video.mp4', 'test-mp2.ts', 'test-4k-avc.mp4', 'test-4k-hevc-multi.mkv']);
  p.click('demos', 'test-mp2.ts');
  assert.deepStrictEqual([p.last('open').url, p.last('open').demo, p.last('open').live], ['assets/test-mp2.ts', true, false]);
});

test('settings are saved and sent with each open', () => {
  const p = page();
  for (const [id, value] of [['audioLanguage', 'en'], ['subtitleLanguage', 'tr'], ['pictureMode', 'fill'], ['software', 'true']]) {
    p.$(id).value = value;
    p.$(id).dispatchEvent(new p.window.Event('change'));
  }
  const restarted = page({ storage: { settings: p.window.localStorage.getItem('settings') } });
  restarted.click('list', 'Kanal Bir');
  const open = restarted.last('open');
  assert.deepStrictEqual([open.audioLanguage, open.subtitleLanguage, open.pictureMode, open.software, open.locale], ['en', 'tr', 'fill', true, 'tr-TR']);
});

test('live entries preview in the box, recordings open fullscreen, the hook resends the bounds', () => {
  const p = page();
  p.click('list', 'Kanal Bir');
  let open = p.last('open');
  assert.deepStrictEqual([open.live, open.preview, open.bounds.viewportWidth, open.bounds.hidden], [true, true, p.window.innerWidth, false]);
  assert.match(open.token, /^[A-Za-z0-9-]+$/);
  p.window.BestXRefreshPreview();
  assert.deepStrictEqual([p.last('control').command, p.last('control').preview, p.last('control').token], ['presentation', true, open.token]);
  p.click('list', 'Bölüm 1');
  open = p.last('open');
  assert.deepStrictEqual([open.live, open.preview, open.offset, open.nextEpisode], [false, undefined, 0, true]);
  p.click('list', 'Bölüm 2');
  assert.deepStrictEqual([p.last('open').live, p.last('open').nextEpisode], [false, false]);
});

test('events: positions saved and cleared, status shown, other tokens ignored', () => {
  const p = page();
  p.click('list', 'Bölüm 1');
  const token = p.last('open').token;
  p.send({ type: 'playing', token });
  assert.strictEqual(p.$('status').textContent, 'Oynatılıyor: Bölüm 1');
  p.send({ type: 'time', token, position: 42 });
  p.send({ type: 'time', token: 'other', position: 7 });
  p.send({ type: 'error', token: 'other', message: 'eski' });
  p.click('list', 'Bölüm 1');
  assert.strictEqual(p.last('open').offset, 42);
  p.send({ type: 'ended', token: p.last('open').token });
  p.send({ type: 'time', token: p.last('open').token, position: 60 });
  assert.strictEqual(p.$('status').textContent, 'Bitti: Bölüm 1');
  p.send({ type: 'error', token: p.last('open').token, message: 'Yayın açılamadı.' });
  assert.strictEqual(p.$('status').textContent, 'Yayın açılamadı.');
  p.click('list', 'Bölüm 1');
  assert.strictEqual(p.last('open').offset, 0);
});

test('actions fullscreen, back and close', () => {
  const p = page();
  p.click('list', 'Kanal Bir');
  p.action('fullscreen');
  assert.deepStrictEqual([p.last('control').command, p.last('control').preview], ['presentation', false]);
  p.action('back');
  assert.deepStrictEqual([p.last('control').command, p.last('control').preview], ['presentation', true]);
  p.action('back');
  assert.strictEqual(p.last('control').command, 'stop');
  p.click('list', 'Bölüm 1');
  p.action('back');
  assert.strictEqual(p.last('control').command, 'stop');
  p.click('list', 'Bölüm 1');
  p.action('close');
  assert.deepStrictEqual([p.last('control').command, p.last('control').token], ['stop', p.last('open').token]);
});

test('actions previous and next wrap around the live channels', () => {
  const p = page();
  p.click('list', 'Kanal Bir');
  p.action('previous');
  assert.strictEqual(p.last('open').name, 'Kanal İki');
  p.action('next');
  assert.strictEqual(p.last('open').name, 'Kanal Bir');
});

test('actions channels and channel: pages of 100 live rows', () => {
  const lines = Array.from({ length: 250 }, (_, i) => `#EXTINF:-1,K${i}\nhttps://example.org/${i}.ts`);
  const p = page({ playlist: '#EXTM3U\n' + lines.join('\n') + '\n#EXTINF:-1,Film\nhttps://example.org/film.mp4' });
  p.click('list', 'K150');
  p.action('channels');
  let list = p.last('control');
  assert.deepStrictEqual([list.command, list.total, list.offset, list.selected, list.rows.length, list.rows[0], list.hasPrevious, list.hasNext],
    ['channels', 250, 100, 50, 100, { name: 'K100', index: 100 }, true, true]);
  p.action('channels', { offset: 200 });
  list = p.last('control');
  assert.deepStrictEqual([list.rows.length, list.selected, list.hasNext], [50, -1, false]);
  p.action('channel', { index: 3 });
  assert.strictEqual(p.last('open').name, 'K3');
});

test('actions seek and retry', () => {
  const p = page();
  p.click('list', 'Bölüm 1');
  const first = p.last('open');
  p.action('seek', { seconds: 95 });
  assert.deepStrictEqual([p.last('control').command, p.last('control').seconds], ['seek', 95]);
  p.action('retry');
  assert.strictEqual(p.last('open').url, first.url);
  assert.notStrictEqual(p.last('open').token, first.token);
});

test('action favorite toggles a kept star', () => {
  const p = page();
  p.click('list', 'Kanal İki');
  p.action('favorite');
  assert.strictEqual(p.buttons('list')[1], '★ Kanal İki · Haber');
  assert.strictEqual(page({ storage: { favorites: p.window.localStorage.getItem('favorites') } }).buttons('list')[1], '★ Kanal İki · Haber');
  p.action('favorite');
  assert.strictEqual(p.buttons('list')[1], 'Kanal İki · Haber');
});

test('action nextEpisode opens the next recording of the group', () => {
  const p = page();
  p.click('list', 'Bölüm 1');
  p.action('nextEpisode');
  assert.strictEqual(p.last('open').name, 'Bölüm 2');
});

test('action archive: back to preview, the guide from XMLTV, catch-up of past programmes', () => {
  const p = page();
  p.click('list', 'Kanal Bir');
  p.action('fullscreen');
  p.action('archive');
  assert.deepStrictEqual([p.last('control').command, p.last('control').preview, p.last('request').url], ['presentation', true, 'https://example.org/guide.xml']);
  p.answer(`<tv><programme start="20200101100000 +0000" stop="20200101110000 +0000" channel="one"><title>Haberler</title></programme>
    <programme start="20200101100000 +0000" stop="20200101110000 +0000" channel="two"><title>Başka</title></programme>
    <programme start="29990101100000 +0000" stop="29990101110000 +0000" channel="one"><title>Gelecek</title></programme></tv>`);
  assert.deepStrictEqual(p.buttons('guide').map(text => text.slice(6)), ['Haberler', 'Gelecek']);
  assert.strictEqual(p.$('guide').querySelectorAll('button')[1].disabled, true);
  p.click('guide', 'Haberler');
  assert.deepStrictEqual([p.last('open').live, p.last('open').url], [false, 'https://example.org/one?from=1577872800&to=1577876400&d=3600']);
});

test('English texts and locale when the language is English', () => {
  const p = page({ language: 'en-US' });
  assert.strictEqual(p.$('load').textContent, 'Load');
  p.click('list', 'Kanal Bir');
  assert.strictEqual(p.last('open').locale, 'en-US');
  assert.strictEqual(page().$('load').textContent, 'Yükle');
});
