// Stand-in for the print server that id_imagen names (impresion.example), which can't be had here.
// It serves GET /examenespl/impresion/printfile.aspx?idfile=N with the image file of a folder whose
// name without extension is N, and 404 for an id it doesn't hold.
// Run: java stubs/PrintFileServer.java <folder> [port, 80 by default]

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class PrintFileServer {
	public static void main(String[] args) throws Exception {
		File carpeta = new File(args[0]);
		int puerto = args.length > 1 ? Integer.parseInt(args[1]) : 80;
		HttpServer servidor = HttpServer.create(new InetSocketAddress(puerto), 0);
		servidor.createContext("/examenespl/impresion/printfile.aspx", (HttpExchange pedido) -> {
			String consulta = pedido.getRequestURI().getQuery();
			String id = "";
			if (consulta != null) {
				for (String par : consulta.split("&")) {
					if (par.startsWith("idfile=")) id = par.substring(7);
				}
			}
			File encontrado = null;
			File[] ficheros = carpeta.listFiles();
			for (int i = 0; ficheros != null && i < ficheros.length && !id.isEmpty(); i++) {
				String nombre = ficheros[i].getName();
				int punto = nombre.lastIndexOf('.');
				if (ficheros[i].isFile() && (punto > -1 ? nombre.substring(0, punto) : nombre).equals(id)) encontrado = ficheros[i];
			}
			if (encontrado == null) {
				pedido.sendResponseHeaders(404, -1);
			} else {
				byte[] datos = Files.readAllBytes(encontrado.toPath());
				String tipo = Files.probeContentType(encontrado.toPath());
				pedido.getResponseHeaders().set("Content-Type", tipo != null ? tipo : "application/octet-stream");
				pedido.sendResponseHeaders(200, datos.length);
				try (OutputStream salida = pedido.getResponseBody()) {
					salida.write(datos);
				}
			}
			pedido.close();
		});
		servidor.start();
		System.out.println("PrintFileServer: " + carpeta.getAbsolutePath() + " on port " + puerto);
	}
}
