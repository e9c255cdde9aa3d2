/*
 * Stand-in for the app's server (www.servidor-app.example) and for the two upload hosts
 * (www.app-futbol.example, www.futbolapp.example), which can't be had here. It answers
 * /operaveinte?a=..&p1..p4 as the app's callers read it, keeps a registry of the devices that
 * registered (action 36) with their settings, builds the match, widget, results, teams and weather
 * answers from the files in its data folder (stubs/datos, which a user edits), and serves the crests,
 * shirts, backgrounds and pushed images from that folder's escudos/, camisetas/ and uploads/.
 * The app's URLs stay as they are: the JVM's http.proxyHost and http.proxyPort send them here.
 *
 * Start: java -cp target/classes servidor.Servidor [puerto] [carpeta de datos]
 */
package servidor;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

public class Servidor {

    // Forma de los tokens de push: "instancia:APA91b" y la clave
    private static final Pattern TOKEN = Pattern.compile("[\\w-]{6,}:APA91b[\\w-]{40,}");
    private static final DateTimeFormatter FECHA_DATOS = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
    private static final DateTimeFormatter FECHA_APP = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm");

    private final HttpServer http;
    private final File datos;
    private final Map<String, Dispositivo> dispositivos = new ConcurrentHashMap<>();
    private final AtomicInteger consultasResultados = new AtomicInteger();
    private final AtomicInteger fondosServidos = new AtomicInteger();

    static class Dispositivo {
        String idioma, version, equipos = "";
        boolean suena = true, corto, golesB, bandeja;
    }

    public Servidor(int puerto, File datos) throws IOException {
        this.datos = datos;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), puerto), 0);
        http.createContext("/", this::atiende);
        http.start();
    }

    public int puerto() {
        return http.getAddress().getPort();
    }

    public void para() {
        http.stop(0);
    }

    public static void main(String[] args) throws IOException {
        Servidor s = new Servidor(args.length > 0 ? Integer.parseInt(args[0]) : 8080,
                new File(args.length > 1 ? args[1] : "stubs/datos"));
        System.out.println("Servidor en 127.0.0.1:" + s.puerto() + ", datos en " + s.datos);
    }

    private void atiende(HttpExchange ex) throws IOException {
        String ruta = ex.getRequestURI().getPath();
        try {
            if (ruta.equals("/operaveinte")) {
                byte[] r = (responde(parametros(ex.getRequestURI().getRawQuery())) + "\n").getBytes(StandardCharsets.UTF_8);
                ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
                envia(ex, 200, r);
                return;
            }
            String[] partes = ruta.split("/");
            // /escudos/X, /camisetas/X y /uploads/X salen de la carpeta del mismo nombre
            if (partes.length == 3 && Arrays.asList("escudos", "camisetas", "uploads").contains(partes[1])) {
                File f = new File(new File(datos, partes[1]), partes[2]);
                if (f.isFile()) {
                    envia(ex, 200, Files.readAllBytes(f.toPath()));
                    return;
                }
            }
            envia(ex, 404, new byte[0]);
        } finally {
            ex.close();
        }
    }

    private static void envia(HttpExchange ex, int codigo, byte[] cuerpo) throws IOException {
        ex.sendResponseHeaders(codigo, cuerpo.length == 0 ? -1 : cuerpo.length);
        if (cuerpo.length > 0)
            try (OutputStream os = ex.getResponseBody()) {
                os.write(cuerpo);
            }
    }

    // Los valores llegan tal como los escribe la app, sin codificar
    private static Map<String, String> parametros(String consulta) {
        Map<String, String> p = new HashMap<>();
        if (consulta != null)
            for (String par : consulta.split("&")) {
                int i = par.indexOf('=');
                if (i > 0)
                    p.put(par.substring(0, i), par.substring(i + 1));
            }
        return p;
    }

    String responde(Map<String, String> p) throws IOException {
        String p1 = p.getOrDefault("p1", ""), p2 = p.getOrDefault("p2", ""), p3 = p.getOrDefault("p3", "");
        Dispositivo d = dispositivos.get(p1);
        switch (p.getOrDefault("a", "")) {
            case "36": return registra(p1, p2, p3, p.getOrDefault("p4", ""));
            case "16":
                d = dispositivos.get(p3);
                if (d == null) return "noencontrado";
                d.suena = p1.equals("1");
                d.corto = p2.equals("1");
                return "okgrabado";
            case "21": return equipos(d);
            case "22":
                if (d == null) return "**";
                d.equipos = p3;
                return "okgrabado";
            case "29": return golesB(d);
            case "30":
                if (d == null) return "**";
                d.golesB = p2.equals("1");
                return "okgrabado";
            case "41":
                if (d == null) return "no";
                d.bandeja = p2.equals("1");
                return "si";
            case "23": return resultados("resultados.txt", p1);
            case "25": return resultados("resultadosb.txt", p1);
            case "38": return registroWidget(p2.equals("1"), p3.equals("1"));
            case "39": return partido(p3.equals("1"));
            case "40": return fondo();
            default: return "*";
        }
    }

    // 36: alta del token con sus ajustes ("version-suena-corto"); hereda lo que tenia el id anterior
    private String registra(String token, String idioma, String ajustes, String idAnterior) throws IOException {
        if (!TOKEN.matcher(token).matches())
            return "idandroid,novalido";
        String[] a = ajustes.split("-");
        int minima = Integer.parseInt(lee("servidor.properties").getProperty("version_minima", "1").trim());
        if (a.length != 3 || !a[0].matches("\\d+") || Integer.parseInt(a[0]) < minima)
            return "idandroid,no";
        Dispositivo d = dispositivos.remove(idAnterior);
        if (d == null)
            d = dispositivos.getOrDefault(token, new Dispositivo());
        d.idioma = idioma;
        d.version = a[0];
        d.suena = a[1].equals("1");
        d.corto = a[2].equals("1");
        dispositivos.put(token, d);
        return "idandroid," + dispositivos.size();
    }

    // 21: "temporada,marca,equipo,..." con marca 1 en las posiciones que eligio el dispositivo
    private String equipos(Dispositivo d) throws IOException {
        if (d == null) return "**";
        List<String> lineas = lineas("equipos.txt");
        if (lineas.size() < 2) return "*";
        List<String> elegidos = Arrays.asList(d.equipos.split("-"));
        StringBuilder r = new StringBuilder(lineas.get(0));
        for (int i = 1; i < lineas.size(); i++)
            r.append(',').append(elegidos.contains(Integer.toString(i)) ? "1" : "0").append(',').append(lineas.get(i));
        return r.toString();
    }

    private String golesB(Dispositivo d) throws IOException {
        if (d == null) return "**";
        List<String> texto = lineas("oviedob.txt");
        if (texto.isEmpty()) return "*";
        return (d.golesB ? "1" : "0") + "," + String.join(" ", texto).replace(',', ';');
    }

    // 23 y 25: "accion,filas,(fecha,estado,local,resultado,visitante)...,consultas"
    private String resultados(String fichero, String maximo) throws IOException {
        List<String> filas = lineas(fichero);
        if (filas.isEmpty()) return "*";
        filas = filas.subList(0, Math.min(filas.size(), Integer.parseInt(maximo)));
        StringBuilder r = new StringBuilder(fichero.startsWith("resultadosb") ? "25" : "23").append(',').append(filas.size());
        for (String fila : filas) {
            String[] c = fila.split(";");
            r.append(',').append(fecha(c[0].trim())).append(",@estado").append(c[1].trim());
            for (int i = 2; i < 5; i++)
                r.append(',').append(c[i].trim());
        }
        return r.append(',').append(consultasResultados.incrementAndGet()).toString();
    }

    // 39: "%BODY%TIEMPO%JORNADA%ARBITRO%MASCOSAS"; solo informacion de partidos deja fuera MASCOSAS
    private String partido(boolean soloPartidos) throws IOException {
        Properties m = lee("partido.properties");
        String body = String.join(",", "0", m.getProperty("local"), m.getProperty("goles_local", ""),
                m.getProperty("visitante"), m.getProperty("goles_visitante", ""), m.getProperty("jornada_texto", ""),
                fecha(m.getProperty("fecha")), "@estado" + m.getProperty("estado"), m.getProperty("goleadores", "-"),
                m.getProperty("siguiente_local", ""), m.getProperty("siguiente_visitante", ""),
                m.getProperty("siguiente_campo", ""), fecha(m.getProperty("siguiente_fecha")),
                m.getProperty("competicion"), m.getProperty("temporada"), m.getProperty("campo"));
        String tiempo = String.join(",", m.getProperty("tiempo_icono"), m.getProperty("tiempo_temperatura"),
                m.getProperty("tiempo_prevision"), m.getProperty("tiempo_larga"), m.getProperty("tiempo_del_siguiente", "0"));
        String r = "%" + body + "%" + tiempo + "%" + m.getProperty("jornada", "0") + "%" + m.getProperty("arbitro", "");
        String mas = m.getProperty("mascosas", "");
        return soloPartidos || mas.isEmpty() ? r : r + "%" + mas;
    }

    // 38: la noticia del dia (tipo 1, 3 o 6) o, sin ella o con solo partidos, el partido (tipo 2)
    private String registroWidget(boolean ancho, boolean soloPartidos) throws IOException {
        List<String> noticias = lineas("noticias.txt");
        if (!soloPartidos && !noticias.isEmpty())
            return noticias.get(0);
        Properties m = lee("partido.properties");
        String gl = m.getProperty("goles_local", ""), gv = m.getProperty("goles_visitante", "");
        String estado = m.getProperty("estado");
        return String.join(",", "2", m.getProperty("local"), m.getProperty("visitante"),
                gl.isEmpty() ? "x-x" : gl + "-" + gv, fecha(m.getProperty("fecha")),
                ancho ? m.getProperty("fondo_widget", "-") : "-",
                estado.equals("2") || estado.equals("5") || estado.equals("6") ? "1" : "0");
    }

    // 40: los fondos home*.png de camisetas/, uno tras otro
    private String fondo() {
        String[] fondos = new File(datos, "camisetas").list((dir, n) -> n.startsWith("home") && n.endsWith(".png"));
        if (fondos == null || fondos.length == 0) return "home01.png";
        Arrays.sort(fondos);
        return fondos[fondosServidos.getAndIncrement() % fondos.length];
    }

    // "2026-12-13 18:30" (hora de la zona de los datos) a "#offset#13/12/2026 18:30"
    private String fecha(String texto) throws IOException {
        if (texto == null || texto.isBlank()) return "";
        ZoneId zona = ZoneId.of(lee("servidor.properties").getProperty("zona", "Europe/Madrid").trim());
        LocalDateTime f = LocalDateTime.parse(texto.trim(), FECHA_DATOS);
        int offset = zona.getRules().getOffset(f).getTotalSeconds() / 60;
        return "#" + offset + "#" + f.format(FECHA_APP);
    }

    private Properties lee(String nombre) throws IOException {
        Properties p = new Properties();
        File f = new File(datos, nombre);
        if (f.isFile())
            try (InputStreamReader r = new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8)) {
                p.load(r);
            }
        return p;
    }

    // Lineas con contenido, sin las de comentario (#)
    private List<String> lineas(String nombre) throws IOException {
        List<String> r = new ArrayList<>();
        File f = new File(datos, nombre);
        if (f.isFile())
            for (String l : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8))
                if (!l.isBlank() && !l.startsWith("#"))
                    r.add(l.trim());
        return r;
    }
}
