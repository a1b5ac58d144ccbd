// Stand-in for the app's unreachable backend: the HTML pages it serves (article, read link,
// how-to-earn help, invitation, earnings chart) and the plain pictures behind seed image URLs.
package stub.backend;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import javax.imageio.ImageIO;

final class Pages {
    private final State state;

    Pages(State state) {
        this.state = state;
    }

    boolean has(String file) {
        return file.equals("article") || file.equals("read") || file.equals("help")
                || file.equals("invite") || file.equals("chart");
    }

    /** Renders a page; called with the state locked. */
    String render(String file, Backend.Req r) {
        switch (file) {
            case "article":
                return article(r, false);
            case "read":
                return article(r, true);
            case "help":
                return help();
            case "invite":
                return invite(r);
            default:
                return chart(r);
        }
    }

    /** The article; as a read link it credits the sharer named by uid with the article's price. */
    private String article(Backend.Req r, boolean read) {
        State.Article a = state.articles.get(r.get("aid"));
        if (a == null) {
            return html("文章不存在", "<p>文章不存在或已下线。</p>");
        }
        if (read) {
            State.User sharer = state.user(r.get("uid"));
            if (sharer != null && (!a.task || a.status == 1)) {
                state.earn(sharer.id, a.task ? "task" : "share", a.task ? "任务收益" : "分享收益",
                        State.cents(a.price));
            }
        }
        StringBuilder body = new StringBuilder();
        body.append("<h2>").append(esc(a.title)).append("</h2>");
        body.append("<p style=\"color:#888\">").append(State.minute(a.time)).append("</p>");
        if (!a.litpic.isEmpty()) {
            body.append("<img style=\"width:100%\" src=\"").append(esc(r.abs(a.litpic))).append("\">");
        }
        body.append("<p>").append(esc(a.description)).append("</p>");
        body.append("<p>本文为演示内容。阅读愉快，觉得有用就转发给更多朋友吧。</p>");
        return html(a.title, body.toString());
    }

    private String help() {
        return html("如何赚钱", "<h2>如何赚钱</h2><ol>"
                + "<li>在首页挑选文章，分享到微信好友或朋友圈。</li>"
                + "<li>好友每打开一次你分享的文章，你就获得该文章标注的收益。</li>"
                + "<li>完成任务页的推广任务，可获得更高的任务收益。</li>"
                + "<li>邀请好友注册成为你的徒弟，每邀请一位奖励 " + State.money(state.inviteCredit) + " 元。</li>"
                + "<li>余额满 " + State.yuan(state.minWithdraw) + " 元并通过身份验证后即可提现。</li></ol>");
    }

    private String invite(Backend.Req r) {
        State.User inviter = state.user(r.get("uid"));
        if (inviter == null) {
            return html("邀请", "<p>邀请链接无效。</p>");
        }
        return html("邀请你一起赚钱", "<h2>" + esc(inviter.username) + " 邀请你一起赚钱</h2>"
                + "<p>下载应用，用手机号注册并填写邀请人编号 <b>" + esc(inviter.id) + "</b>，"
                + "即成为 TA 的徒弟，分享文章就能赚零花钱。</p>");
    }

    /** The user's earnings by kind, as bars. */
    private String chart(Backend.Req r) {
        if (r.user == null) {
            return html("收益统计", "<p>未登录，请先登录。</p>");
        }
        String id = r.user.id;
        String[] names = {"分享收益", "任务收益", "收徒收益"};
        long[] sums = {state.earned(id, "share"), state.earned(id, "task"), state.earned(id, "disciple")};
        long max = Math.max(1, Math.max(sums[0], Math.max(sums[1], sums[2])));
        StringBuilder body = new StringBuilder();
        body.append("<p>累计收益 <b>").append(State.money(state.earned(id, null)))
                .append("</b> 元，可用余额 <b>").append(State.money(state.due(id))).append("</b> 元</p>");
        for (int i = 0; i < names.length; i++) {
            body.append("<div style=\"margin:8px 0\">").append(names[i]).append(" ")
                    .append(State.money(sums[i])).append(" 元<div style=\"background:#f39c12;height:14px;width:")
                    .append(sums[i] * 100 / max).append("%\"></div></div>");
        }
        return html("收益统计", body.toString());
    }

    private static String html(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width,initial-scale=1\">"
                + "<title>" + esc(title) + "</title></head><body style=\"font-family:sans-serif;padding:12px\">"
                + body + "</body></html>";
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** A plain 240x150 picture of one colour (hex "rrggbb", grey when unreadable). */
    static byte[] png(String hex) {
        int rgb = 0xbdc3c7;
        if (hex.matches("[0-9a-fA-F]{6}")) {
            rgb = Integer.parseInt(hex, 16);
        }
        BufferedImage image = new BufferedImage(240, 150, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }
}
