// Stands in for the OpenVK server (written for this app's tests and tries): the seed data the
// stand-in starts with — users, friends, communities, walls, dialogs, music, videos, gifts.
package stub;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

import static stub.OvkStubServer.o;

/**
 * Fills an OvkStubServer with fixed sample data: four accounts, friendships and one pending
 * request stored as "from_to" strings, two groups, wall posts, two dialogs and one group chat with
 * read markers, tracks with lyrics and albums, videos, and gifts with their categories. Each
 * helper builds one of the server's record objects, puts it in the matching server collection and
 * stores generated image, audio or video bytes in s.files under a path. Wall posts start 200 hours
 * before now and each is dated an hour after the previous one; message dates are set after addMsg
 * returns. Order matters: tracks go to an owner that must already exist in s.users, and albums
 * look up tracks by id, so both come after the users and the tracks they reference.
 */
final class StubSeed {
    private StubSeed() {}

    static void fill(OvkStubServer s) throws Exception {
        // люди: 1 — основной аккаунт, 3 — с 2FA
        user(s, 1, "anna", "anna123", null, "Анна", "Смирнова", 0xE57373, o("status", "Люблю чай и музыку", "sex", 1,
                "city", o("id", 1, "title", "Москва"), "bdate", "12.3.1995", "relation", 1, "interests", "музыка, кино, чай",
                "about", "Тестовый аккаунт", "hometown", "Тверь", "screen_name", "anna", "music", "инди", "books", "Чехов"));
        user(s, 2, "boris", "boris123", null, "Борис", "Петров", 0x64B5F6, o("status", "На связи", "sex", 2,
                "city", o("id", 2, "title", "Казань"), "bdate", "1.7.1990", "relation", 4, "screen_name", "boris"));
        user(s, 3, "vera", "vera123", "123456", "Вера", "Кузнецова", 0x81C784, o("sex", 1,
                "city", o("id", 3, "title", "Санкт-Петербург"), "relation", 6, "screen_name", "vera"));
        user(s, 4, "gleb", "gleb123", null, "Глеб", "Иванов", 0xFFB74D, o("sex", 2, "screen_name", "gleb"));
        s.friends.add("1_2"); s.friends.add("1_4"); s.friends.add("2_3");
        s.requests.add("3_1"); // Вера ждёт ответа Анны

        group(s, 1, "Клуб любителей чая", "Обсуждаем чай", 0x8D6E63, 1, 2, 4);
        group(s, 2, "Новости района", "Что происходит рядом", 0x4DB6AC, 1, 3);

        // стены: сначала старые записи, у каждой следующей дата на час позже
        long t = OvkStubServer.now() - 200 * 3600;
        OvkStubServer.Post last = null;
        for (int i = 1; i <= 25; i++) {
            last = s.addPost(-1, -1, "Чайная заметка №" + i, t += 3600);
            if (i % 5 == 0) last.photos.add(s.newPhoto(-1, Bytes.png(64, 48, 0x6D4C41 + i * 0x10)));
        }
        last.likes.add(2L);
        comment(s, last, 2, "Отличный сорт!", t + 60);
        for (int i = 1; i <= 3; i++) s.addPost(-2, -2, "Новость района №" + i, t += 3600);
        s.addPost(2, 2, "Первая запись Бориса", t += 3600).photos.add(s.newPhoto(2, Bytes.png(64, 48, 0x1E88E5)));
        s.addPost(3, 3, "Вера пишет на стене", t += 3600);
        s.addPost(4, 4, "Глеб на связи", t += 3600);
        s.addPost(1, 1, "Моя первая запись", t += 3600);
        OvkStubServer.Post mine = s.addPost(1, 1, "Фото с прогулки", t += 3600);
        mine.photos.add(s.newPhoto(1, Bytes.png(64, 48, 0x43A047)));
        mine.likes.add(2L); mine.likes.add(4L);
        comment(s, mine, 2, "Классно!", t + 60);
        comment(s, mine, 4, "Согласен", t + 120);
        s.addPost(2, 2, "Вторая запись Бориса", t += 3600);

        // диалог Анна — Борис: фото, документ и ссылка; последние три не прочитаны Анной
        t = OvkStubServer.now() - 3 * 3600;
        OvkStubServer.Conv d12 = s.conv(2, 1, true);
        msg(s, d12, 2, "Привет! Как дела?", t += 60);
        msg(s, d12, 1, "Привет, всё хорошо", t += 60);
        long readByAnna = d12.msgs.get(1).id;
        OvkStubServer.Photo ph = s.newPhoto(2, Bytes.png(64, 64, 0xF06292));
        s.addMsg(d12, 2, "Смотри фото", null, null).atts.put(o("type", "photo", "photo", OvkStubServer.photoJson(ph)));
        d12.msgs.get(2).date = t += 60;
        s.files.put("/files/doc1.txt", "Пн, Ср, Пт — чайный клуб в 19:00".getBytes(StandardCharsets.UTF_8));
        JSONObject doc = o("id", 1, "owner_id", 2, "title", "Расписание.txt", "ext", "txt", "size", 40,
                "url", s.url() + "/files/doc1.txt", "type", 1, "date", t);
        s.docs.put("2_1", doc);
        s.addMsg(d12, 2, "Вот расписание", null, null).atts.put(o("type", "doc", "doc", doc));
        d12.msgs.get(3).date = t += 60;
        s.addMsg(d12, 2, "Ссылка: https://example.org/tea", null, null).atts.put(o("type", "link",
                "link", o("url", "https://example.org/tea", "title", "О чае", "caption", "example.org")));
        d12.msgs.get(4).date = t += 60;
        d12.read.put(1L, readByAnna);

        OvkStubServer.Conv d14 = s.conv(4, 1, true);
        msg(s, d14, 4, "Завтра встречаемся?", t += 60);
        msg(s, d14, 1, "Да, в семь", t += 60);
        d14.read.put(4L, d14.msgs.get(1).id);

        // беседа 1 «Друзья»: Анна (владелец), Борис, Глеб; два последних сообщения Анна не читала
        OvkStubServer.Conv c = new OvkStubServer.Conv();
        c.chat = ++s.chatSeq; c.owner = 1; c.title = "Друзья";
        c.members.add(1L); c.members.add(2L); c.members.add(4L);
        c.invitedBy.put(2L, 1L); c.invitedBy.put(4L, 1L);
        s.chats.put(c.chat, c);
        s.addMsg(c, 1, "", null, o("type", "chat_create", "text", c.title)).date = t += 60;
        msg(s, c, 1, "Всем привет", t += 60);
        msg(s, c, 2, "Привет!", t += 60);
        s.addMsg(c, 4, "Фото из клуба", null, null).atts.put(o("type", "photo", "photo",
                OvkStubServer.photoJson(s.newPhoto(4, Bytes.png(64, 64, 0x9575CD)))));
        c.msgs.get(3).date = t += 60;
        c.read.put(2L, c.msgs.get(2).id);
        c.read.put(4L, c.msgs.get(3).id);

        // музыка: с url, без url, с текстом, без исполнителя; чужой трек для поиска
        track(s, 1, 1, "Ансамбль Ветер", "Тихий вечер", 180, true);
        track(s, 2, 1, "Северные огни", "Дорога", 215, true);
        track(s, 3, 1, "Северные огни", "Недоступная", 200, false);
        track(s, 4, 1, "", "Утро", 95, true);
        track(s, 5, 2, "Ансамбль Ветер", "Полдень", 150, true);
        s.users.get(2L).audio.add(s.tracks.get(1L));
        s.tracks.get(1L).lyrics = 1;
        s.lyrics.put(1L, "Тихий вечер, тёплый свет,\nчай остыл, а сна всё нет.");
        s.tracks.get(4L).lyrics = 4;
        s.lyrics.put(4L, "Утро встало над рекой.");
        album(s, 1, 1, "Вечерний плейлист", 0x3949AB, 1, 2);
        album(s, 2, 1, "Разное", 0x00897B, 3, 4);

        video(s, 1, 1, "Прогулка по парку", 65, true, t);
        video(s, 2, 1, "Запись без файла", 30, false, t);
        video(s, 3, -1, "Чайная церемония", 120, true, t);

        s.giftCats.put(1L, "Праздники");
        s.giftCats.put(2L, "Цветы");
        gift(s, 1, 1, "Торт", 5, 0xFFCC80);
        gift(s, 2, 1, "Шарик", 1, 0xEF5350);
        gift(s, 3, 2, "Роза", 3, 0xD81B60);
        gift(s, 4, 2, "Огромный букет", 150, 0xAB47BC); // дороже, чем 100 голосов у каждого
    }

    private static void user(OvkStubServer s, long id, String login, String pass, String code, String first, String last,
                             int rgb, JSONObject info) throws Exception {
        OvkStubServer.User u = new OvkStubServer.User();
        u.id = id; u.login = login; u.pass = pass; u.code = code; u.first = first; u.last = last;
        for (java.util.Iterator<String> it = info.keys(); it.hasNext(); ) { String k = it.next(); u.info.put(k, info.get(k)); }
        s.users.put(id, u);
        s.files.put("/img/u" + id + ".png", Bytes.png(32, 32, rgb));
    }

    private static void group(OvkStubServer s, long id, String name, String descr, int rgb, long... members) {
        OvkStubServer.Group g = new OvkStubServer.Group();
        g.id = id; g.name = name; g.descr = descr;
        for (long m : members) g.members.add(m);
        s.groups.put(id, g);
        s.files.put("/img/g" + id + ".png", Bytes.png(32, 32, rgb));
    }

    private static void comment(OvkStubServer s, OvkStubServer.Post p, long from, String text, long date) {
        OvkStubServer.Comment c = new OvkStubServer.Comment();
        c.id = s.nextWallId(p.owner); c.from = from; c.text = text; c.date = date;
        p.comments.add(c);
    }

    private static void msg(OvkStubServer s, OvkStubServer.Conv c, long from, String text, long date) throws Exception {
        s.addMsg(c, from, text, null, null).date = date;
    }

    private static void track(OvkStubServer s, long id, long owner, String artist, String title, int dur, boolean withUrl) {
        OvkStubServer.Track t = new OvkStubServer.Track();
        t.id = id; t.owner = owner; t.artist = artist; t.title = title; t.dur = dur;
        if (withUrl) {
            t.url = s.url() + "/audio/" + id + ".wav";
            s.files.put("/audio/" + id + ".wav", Bytes.wav());
        }
        s.tracks.put(id, t);
        s.users.get(owner).audio.add(t);
    }

    private static void album(OvkStubServer s, long id, long owner, String title, int rgb, long... trackIds) {
        OvkStubServer.Album a = new OvkStubServer.Album();
        a.id = id; a.owner = owner; a.title = title; a.cover = s.img("cover" + id);
        for (long t : trackIds) a.tracks.add(s.tracks.get(t));
        s.albums.add(a);
        s.files.put("/img/cover" + id + ".png", Bytes.png(48, 48, rgb));
    }

    private static void video(OvkStubServer s, long id, long owner, String title, int dur, boolean withUrl, long date) {
        OvkStubServer.Video v = new OvkStubServer.Video();
        v.id = id; v.owner = owner; v.title = title; v.dur = dur; v.date = date;
        if (withUrl) {
            v.url = s.url() + "/video/" + id + ".mp4";
            s.files.put("/video/" + id + ".mp4", Bytes.mp4());
        }
        s.videos.add(v);
        s.files.put("/img/video" + id + ".png", Bytes.png(64, 36, 0x546E7A + (int) id * 0x20));
    }

    private static void gift(OvkStubServer s, long id, long cat, String name, int price, int rgb) {
        OvkStubServer.Gift g = new OvkStubServer.Gift();
        g.id = id; g.cat = cat; g.name = name; g.price = price;
        s.gifts.put(id, g);
        s.files.put("/img/gift" + id + ".png", Bytes.png(48, 48, rgb));
    }
}
