# Hace las veces del servidor del municipio, que no se puede tener aquí.
"""Servidor de prueba para la app: atiende las peticiones de sitio/android/ con datos en SQLite.

Uso: python3 stubs/servidor/servidor.py [--port 8080] [--host 127.0.0.1] [--db RUTA] [--clave K]
Una base nueva se siembra con datos.json (al lado de este archivo).
"""
import argparse
import base64
import colorsys
import html
import json
import os
import re
import secrets
import sqlite3
import struct
import sys
import threading
import zlib
from datetime import date, datetime, timedelta
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, quote, unquote, urlsplit

AQUI = os.path.dirname(os.path.abspath(__file__))
CANDADO = threading.Lock()
BD = None       # conexión sqlite3, usada siempre bajo CANDADO
CLAVE = ''      # valor que debe traer el parámetro k
AJ = {}         # tabla ajustes

# Tablas que trae cada dat de tipo=sincro, padres primero; "TABLA:MODULO" filtra por el campo mod.
GRUPOS = {
    'NOTICIAS': ['NOTICIASECCIONES', 'NOTICIAS', 'IMAGENES:NOTICIAS'],
    'FARMACIAS': ['FARMACIAS', 'FARMACIASTURNO'],
    'TELEFONOS': ['TELEFONOSENTIDADES', 'TELEFONOS'],
    'TRANSPORTE': ['TRANSPORTE', 'TRANSPORTERECORRIDO'],
    'TRAMITES': ['TRAMITESCATE', 'TRAMITES'],
    'ENCUESTAS': ['ENCUESTAS', 'ENCUESTASCONSULTAS', 'ENCUESTASITEMS'],
    'CULTURA': ['CULTURA', 'CULTURADET', 'IMAGENES:CULTURA', 'VIDEOS:CULTURA'],
    'ADJUNTOS': ['ADJUNTOS'], 'BARRIOS': ['BARRIOS'], 'RECLAMOSTIPO': ['RECLAMOSTIPO'],
    'PARAMETROS': ['PARAMETROS'], 'CLIMAVARELA': ['CLIMAVARELA'], 'CLIMAVARELAACTUAL': ['CLIMAVARELAACTUAL'],
}

ESQUEMA = """
CREATE TABLE contenido(tabla TEXT, id INTEGER, fila TEXT, fmod TEXT, baja TEXT, PRIMARY KEY(tabla, id));
CREATE TABLE ajustes(nombre TEXT PRIMARY KEY, valor TEXT);
CREATE TABLE imagenes(clave TEXT PRIMARY KEY, datos BLOB);
CREATE TABLE cuentas(id INTEGER PRIMARY KEY AUTOINCREMENT, email TEXT, clave TEXT, nom TEXT, ape TEXT,
  gen TEXT, doc INTEGER, fnac TEXT, tmov TEXT, tfij TEXT, dir TEXT, alt INTEGER, piso TEXT, dpto TEXT,
  ec TEXT, barrio INTEGER, par INTEGER, leg INTEGER, codweb INTEGER, adm TEXT DEFAULT 'n',
  foto TEXT DEFAULT 'n', activa INTEGER DEFAULT 0, codigo TEXT, codclave TEXT, regid TEXT, disp TEXT, falta TEXT);
CREATE TABLE reclamos(id INTEGER PRIMARY KEY AUTOINCREMENT, idcall INTEGER, idreg INTEGER, dir TEXT,
  idbar INTEGER, idmot INTEGER, des TEXT, lat TEXT, lng TEXT, img TEXT, fn TEXT, falta TEXT);
CREATE TABLE estados(id INTEGER PRIMARY KEY AUTOINCREMENT, idrec INTEGER, est TEXT, fecha TEXT);
CREATE TABLE fcm(token TEXT PRIMARY KEY, idreg INTEGER, fecha TEXT);
CREATE TABLE modulos(idreg INTEGER, modulo TEXT, cant INTEGER, fecha TEXT);
CREATE TABLE sugerencias(idreg INTEGER, nom TEXT, email TEXT, tel TEXT, descr TEXT, disp TEXT, fecha TEXT);
CREATE TABLE votos(idreg INTEGER, idenc INTEGER, iditem INTEGER, fecha TEXT);
"""

# Campo del formulario de registro -> columna de cuentas (y clave de la respuesta del ingreso).
CAMPOS = {'Doc': 'doc', 'Nom': 'nom', 'Ape': 'ape', 'FNac': 'fnac', 'Gen': 'gen', 'Par': 'par',
          'Leg': 'leg', 'CodWeb': 'codweb', 'Email': 'email', 'Tmov': 'tmov', 'Tfij': 'tfij',
          'Dir': 'dir', 'Alt': 'alt', 'Piso': 'piso', 'Dpto': 'dpto', 'ECalles': 'ec', 'Barrio': 'barrio'}
NUMEROS = {'doc', 'alt', 'par', 'leg', 'codweb', 'barrio'}
DISPOSITIVO = ['IMEI', 'ANDROIDID', 'MOD', 'REL', 'SDK', 'VC', 'VN']
OK = {'res': [{'ok': 's'}]}


def momento():
    return datetime.now().strftime('%Y-%m-%d %H:%M:%S')


def hoy():
    return date.today().isoformat()


def num(v, defecto=0):
    try:
        return int(str(v).strip())
    except ValueError:
        return defecto


def no(error):
    return {'res': [{'ok': 'n', 'e': error}]}


def png(n, ancho=320, alto=200):
    """PNG de un solo color; n elige el color."""
    rgb = bytes(int(c * 255) for c in colorsys.hsv_to_rgb(n * 0.618 % 1, 0.55, 0.85))

    def trozo(tipo, datos):
        return struct.pack('>I', len(datos)) + tipo + datos + struct.pack('>I', zlib.crc32(tipo + datos))
    pixeles = zlib.compress((b'\0' + rgb * ancho) * alto)
    return (b'\x89PNG\r\n\x1a\n' + trozo(b'IHDR', struct.pack('>IIBBBBB', ancho, alto, 8, 2, 0, 0, 0))
            + trozo(b'IDAT', pixeles) + trozo(b'IEND', b''))


def fecha_rel(v):
    """'@N' -> hoy + N días; '@N HH:MM:SS' con la hora; otro valor queda igual."""
    m = re.fullmatch(r'@([+-]?\d+)( .+)?', v) if isinstance(v, str) else None
    return (date.today() + timedelta(days=int(m[1]))).isoformat() + (m[2] or '') if m else v


def sembrar(ruta_datos):
    with open(ruta_datos, encoding='utf-8') as a:
        datos = json.load(a)
    BD.executescript(ESQUEMA)
    BD.executemany('INSERT INTO ajustes VALUES(?,?)', [(k, str(v)) for k, v in datos['ajustes'].items()])
    claves, ahora = list(datos['imagenes']), momento()
    BD.execute('BEGIN')
    for tabla, filas in datos['tablas'].items():
        comun = {}
        if isinstance(filas, dict):
            comun, filas = filas['comun'], filas['filas']
        for n, fila in enumerate(filas, 1):
            fila = {k: fecha_rel(v) for k, v in {**comun, **fila}.items()}
            baja = fila.pop('_baja', None)
            fila.setdefault('id', n)
            BD.execute('INSERT INTO contenido VALUES(?,?,?,?,?)',
                       (tabla, fila['id'], json.dumps(fila, ensure_ascii=False), baja or ahora, baja))
            if tabla == 'IMAGENES' and not baja:
                claves.append(f"{fila['mod']}/{fila['id']}")
    BD.executemany('INSERT INTO imagenes VALUES(?,?)', [(c, png(n)) for n, c in enumerate(claves)])
    for c in datos.get('cuentas', []):
        BD.execute(f"INSERT INTO cuentas({', '.join(c)}) VALUES({', '.join('?' * len(c))})", tuple(c.values()))
    BD.execute('COMMIT')


def contenido(tabla, fec='', base='', mod=''):
    """Filas de la tabla cambiadas después de fec; las borradas van como {"id","baja","fec"}."""
    filas = []
    for id_, fila, baja in BD.execute('SELECT id, fila, baja FROM contenido WHERE tabla=? AND fmod>? ORDER BY id',
                                      (tabla, fec)):
        fila = json.loads(fila.replace('{SERVIDOR}', base))
        if not mod or fila.get('mod') == mod:
            filas.append({'id': id_, 'baja': 's', 'fec': baja} if baja else fila)
    return filas


def imagen(clave):
    r = BD.execute('SELECT datos FROM imagenes WHERE clave=?', (clave,)).fetchone()
    return r and r[0]


def cuenta(idreg):
    return BD.execute('SELECT * FROM cuentas WHERE id=?', (idreg,)).fetchone()


def cuenta_por_email(h):
    return BD.execute('SELECT * FROM cuentas WHERE lower(email)=lower(?)', (h.f.get('Email', '').strip(),)).fetchone()


def dispositivo(f):
    return json.dumps({k: f.get(k, '') for k in DISPOSITIVO}, ensure_ascii=False)


def reclamos_con_estado(idreg, fec):
    """Reclamos de idreg con su último estado, los cambiados después de fec."""
    return BD.execute('SELECT r.*, e.est, e.fecha FROM reclamos r JOIN estados e ON e.id = '
                      '(SELECT MAX(id) FROM estados WHERE idrec = r.id) WHERE r.idreg=? AND e.fecha>? ORDER BY r.id',
                      (idreg, fec)).fetchall()


def nuevo_estado(idrec, est):
    BD.execute('INSERT INTO estados(idrec, est, fecha) VALUES(?,?,?)', (idrec, est, momento()))


def avisar(texto):
    print(texto, flush=True)


# --- tipo=... de sincro.php ---

def t_sincro(h):
    dat, fec, idreg = h.f.get('dat', ''), h.f.get('fec', ''), num(h.f.get('idreg'))
    if dat == 'RECLAMOS':
        return {'datos': [{'RECLAMOS': [
            {'id': r['id'], 'idcall': r['idcall'], 'dir': r['dir'], 'idbar': r['idbar'], 'des': r['des'],
             'img': r['img'], 'lat': r['lat'], 'lng': r['lng'], 'est': r['est'], 'fest': r['fecha'],
             'falta': r['falta']} for r in reclamos_con_estado(idreg, fec)]}]}
    if dat == 'RECLAMOSESTADO':
        return {'datos': [{'RECLAMOSESTADO': [{'id': r['id'], 'est': r['est'], 'fmod': r['fecha']}
                                              for r in reclamos_con_estado(idreg, fec)]}]}
    datos = []
    for parte in GRUPOS.get(dat, []):
        tabla, _, mod = parte.partition(':')
        if tabla == 'CLIMAVARELAACTUAL':  # la app manda fec = ahora: va siempre la fila de hoy
            filas = [f for f in contenido('CLIMAVARELA') if f['fec'] == hoy()]
        else:
            filas = contenido(tabla, '' if tabla == 'PARAMETROS' else fec, h.base, mod)
        if tabla == 'CLIMAVARELA':
            filas = [f for f in filas if f['fec'] >= hoy()]
        if tabla == 'ENCUESTAS':
            votadas = {r[0] for r in BD.execute('SELECT idenc FROM votos WHERE idreg=?', (idreg,))}
            filas = [f for f in filas if f['id'] not in votadas]
        datos.append({tabla: filas})
    return {'datos': datos}


def t_ultima_version(h):
    return {'res': [{'v': AJ['version']}]}


def t_modulos(h):
    try:
        usos = json.loads(h.f.get('js') or '[]')
    except ValueError:
        usos = []
    BD.executemany('INSERT INTO modulos VALUES(?,?,?,?)',
                   [(num(h.f.get('IDREG')), u.get('mod', ''), num(u.get('cant')), momento()) for u in usos])
    return OK


def t_registro(h):
    f, accion = h.f, h.f.get('accion', '1')
    idc = num(f.get('id')) if accion == '2' else 0
    v = {col: num(f.get(k), -1 if col == 'barrio' else 0) if col in NUMEROS else f.get(k, '').strip()
         for k, col in CAMPOS.items()}
    if accion == '2' and not cuenta(idc):
        return no('errorsqlupdate')
    if BD.execute('SELECT 1 FROM cuentas WHERE lower(email)=lower(?) AND id<>?', (v['email'], idc)).fetchone():
        return no('emailexiste')
    for col, tabla, nombre in (('par', 'PARTIDAS', 'partida'), ('leg', 'LEGAJOS', 'legajo')):
        if v[col] > 0:
            if not any(num(x.get(col)) == v[col] and num(x.get('codweb')) == v['codweb'] for x in contenido(tabla)):
                return no(nombre + 'codigowebinvalido')
            if BD.execute(f'SELECT 1 FROM cuentas WHERE {col}=? AND id<>?', (v[col], idc)).fetchone():
                return no(nombre + 'codigowebexiste')
    fn = f.get('fn', '').strip()
    if fn and imagen('registrado/' + fn):
        v['foto'] = fn
    if f.get('C'):
        v['clave'] = f['C']
    v['disp'] = dispositivo(f)
    if accion == '2':
        BD.execute(f"UPDATE cuentas SET {', '.join(k + '=?' for k in v)} WHERE id=?", (*v.values(), idc))
    else:
        v.update(codigo=secrets.token_hex(8), falta=momento())
        BD.execute(f"INSERT INTO cuentas({', '.join(v)}) VALUES({', '.join('?' * len(v))})", tuple(v.values()))
        avisar(f"activar cuenta {v['email']}: {enlace(h, 'activar', v['email'], v['codigo'])}")
    return OK


def enlace(h, pagina, email, codigo):
    return f"{h.base}sitio/android/{pagina}.php?email={quote(email, safe='@')}&codigo={codigo}"


def t_identificacion(h):
    c = cuenta_por_email(h)
    if not c or c['clave'] != h.f.get('C'):
        return no('noautorizado')
    if not c['activa']:
        return no('emailuncheck')
    BD.execute('UPDATE cuentas SET regid=?, disp=? WHERE id=?', (h.f.get('RegID', ''), dispositivo(h.f), c['id']))
    datos = {col: '' if c[col] is None else c[col] for col in CAMPOS.values() if col != 'email'}
    return {'res': [{'ok': 's', 'id': c['id'], **datos, 'foto': c['foto'] or 'n', 'adm': c['adm'] or 'n'}]}


def t_nuevo_email_activar(h):
    c = cuenta_por_email(h)
    if not c:
        return no('email_inexistente')
    codigo = c['codigo'] or secrets.token_hex(8)
    BD.execute('UPDATE cuentas SET codigo=? WHERE id=?', (codigo, c['id']))
    avisar(f"activar cuenta {c['email']}: {enlace(h, 'activar', c['email'], codigo)}")
    return OK


def t_recordar_clave(h):
    c = cuenta_por_email(h)
    if not c:
        return no('email_inexistente')
    if not c['activa']:
        return no('cuenta_inactiva')
    codigo = c['codclave'] or secrets.token_hex(8)
    BD.execute('UPDATE cuentas SET codclave=? WHERE id=?', (codigo, c['id']))
    avisar(f"nueva clave {c['email']}: {enlace(h, 'clave', c['email'], codigo)}")
    return OK


def t_reclamos(h):
    f = h.f
    c, dire, idmot = cuenta(num(f.get('idreg'))), f.get('dir', '').strip(), num(f.get('idmot'))
    if not c or not ((c['par'] > 0 or c['leg'] > 0) and c['codweb'] > 0):
        return no('partidacodigoweb')
    cerrados = AJ['estados_cerrados'].split(',')
    if any(r['idmot'] == idmot and r['dir'] == dire and r['est'] not in cerrados
           for r in reclamos_con_estado(c['id'], '')):
        return no('yaexiste')
    fn = f.get('fn', '').strip()
    img = 's' if f.get('img') == 's' and fn and imagen('reclamo/' + fn) else 'n'
    idcall = BD.execute('SELECT COALESCE(MAX(idcall), ?) + 1 FROM reclamos',
                        (num(AJ['primer_callcenter']) - 1,)).fetchone()[0]
    cur = BD.execute('INSERT INTO reclamos(idcall, idreg, dir, idbar, idmot, des, lat, lng, img, fn, falta) '
                     'VALUES(?,?,?,?,?,?,?,?,?,?,?)', (idcall, c['id'], dire, num(f.get('idbar'), -1), idmot,
                     f.get('des', ''), f.get('lat', ''), f.get('lon', ''), img, fn, momento()))
    nuevo_estado(cur.lastrowid, AJ['estado_inicial'])
    return {'res': [{'ok': 's', 'id': cur.lastrowid, 'idcall': idcall, 'est': AJ['estado_inicial']}]}


def t_estado_un_reclamo(h):
    idrec = num(h.f.get('id'))
    if not idrec:
        r = BD.execute('SELECT id FROM reclamos WHERE idcall=?', (num(h.f.get('tra_id')),)).fetchone()
        idrec = r and r[0]
    estados = BD.execute('SELECT est, fecha FROM estados WHERE idrec=? ORDER BY id', (idrec,)).fetchall()
    if estados and estados[-1][0] == h.f.get('actual', '').strip():  # la app ya tiene el último estado
        estados = []
    return {'ESTADOS': [{'Estado': e, 'Fecha': d} for e, d in estados]}


def t_sugerencia(h):
    f = h.f
    BD.execute('INSERT INTO sugerencias VALUES(?,?,?,?,?,?,?)', (num(f.get('idReg')), f.get('Nom', ''),
               f.get('Email', ''), f.get('Tel', ''), f.get('Desc', ''), dispositivo(f), momento()))
    return OK


def t_encuesta(h):
    idreg, idenc = num(h.f.get('idreg')), num(h.f.get('idenc'))
    BD.executemany('INSERT INTO votos VALUES(?,?,?,?)', [(idreg, idenc, num(i), momento())
                                                         for i in h.f.get('votos', '').split(',') if i.strip()])
    return OK


TIPOS = {'sincro': t_sincro, 'UltimaVersion': t_ultima_version, 'MODULOS': t_modulos,
         'identificacion': t_identificacion, 'nuevoemailactivar': t_nuevo_email_activar,
         'recordarclave': t_recordar_clave, 'registro': t_registro, 'reclamos': t_reclamos,
         'estadounreclamo': t_estado_un_reclamo, 'sugerencia': t_sugerencia, 'encuesta': t_encuesta}


# --- páginas ---

def sincro_php(h):
    h.nota = ' '.join(filter(None, [h.f.get('tipo'), h.f.get('dat')]))
    if h.f.get('k') != CLAVE or h.f.get('tipo') not in TIPOS:
        return {}
    return TIPOS[h.f['tipo']](h)


def subir_imagen_php(h):
    datos = base64.b64decode(h.f.get('image', ''))
    if not datos or not h.f.get('filename'):
        return 400, 'application/json', b'{}'
    BD.execute('INSERT OR REPLACE INTO imagenes VALUES(?,?)', (f"{h.f.get('tipo', '')}/{h.f['filename']}", datos))
    return OK


def imagen_php(h):
    mod, id_ = h.f.get('mod', ''), num(h.f.get('id'))
    if mod == 'RECLAMOS':
        r = BD.execute("SELECT fn FROM reclamos WHERE id=? AND img='s'", (id_,)).fetchone()
        return servir_imagen(r and 'reclamo/' + r[0])
    return servir_imagen(f'{mod}/{id_}')


def servir_imagen(clave):
    datos = clave and imagen(clave)
    if not datos:
        return pagina(404, 'Sin imagen', 'No hay imagen.')
    return 200, 'image/png' if datos.startswith(b'\x89PNG') else 'image/jpeg', datos


def tasas_php(h):
    partida = h.f.get('partida', '').strip()
    return {'recibos': [{k: str(r[k]) for k in ('recibo', 'periodo', 'importeprimervto', 'fechaprimervencimiento',
                                                 'fechasegundovencimiento')}
                        for r in contenido('RECIBOS') if str(r['par']) == partida]}


def imprimir_tasa_php(h):
    for r in contenido('RECIBOS'):
        if r['recibo'] == h.f.get('r'):
            return pagina(200, 'Recibo ' + r['recibo'],
                          f"Partida {r['par']} - {r['periodo']}<br>Importe: $ {r['importeprimervto']}<br>"
                          f"Primer vencimiento: {r['fechaprimervencimiento']}<br>"
                          f"Segundo vencimiento: {r['fechasegundovencimiento']}")
    return pagina(404, 'Recibo', 'Recibo inexistente.')


def fcm_php(h):
    if h.f.get('k') != CLAVE:
        return {}
    BD.execute('INSERT OR REPLACE INTO fcm VALUES(?,?,?)',
               (h.f.get('ID_FCMTOKEN', ''), num(h.f.get('ID_REG')), momento()))
    return OK


def cuenta_con_codigo(h, columna):
    return BD.execute(f'SELECT * FROM cuentas WHERE lower(email)=lower(?) AND {columna}=?',
                      (h.f.get('email', ''), h.f.get('codigo', ''))).fetchone()


def activar_php(h):
    c = cuenta_con_codigo(h, 'codigo')
    if not c:
        return pagina(404, 'Activación', 'El enlace no es válido.')
    BD.execute('UPDATE cuentas SET activa=1 WHERE id=?', (c['id'],))
    return pagina(200, 'Activación', f"La cuenta {html.escape(c['email'])} quedó activada. "
                                     'Ya puede ingresar desde la app.')


def clave_php(h):
    c = cuenta_con_codigo(h, 'codclave')
    if not c:
        return pagina(404, 'Contraseña', 'El enlace no es válido.')
    return pagina(200, 'Contraseña', f"Aquí {html.escape(c['email'])} generaría una nueva contraseña "
                                     '(este servidor de prueba no la cambia).')


def estado_php(h):
    if h.f.get('k') != CLAVE:
        return {}
    idrec = num(h.f.get('id'))
    if not BD.execute('SELECT 1 FROM reclamos WHERE id=?', (idrec,)).fetchone():
        return no('reclamo_inexistente')
    nuevo_estado(idrec, h.f.get('est', '').strip())
    return OK


def pagina(codigo, titulo, cuerpo):
    t = html.escape(titulo)
    texto = f'<!DOCTYPE html><html><head><meta charset="utf-8"><title>{t}</title></head>' \
            f'<body><h1>{t}</h1><p>{cuerpo}</p></body></html>'
    return codigo, 'text/html; charset=utf-8', texto.encode('utf-8')


RUTAS = {'/sitio/android/sincro.php': sincro_php, '/sitio/android/subirimagen.php': subir_imagen_php,
         '/sitio/android/imagen.php': imagen_php, '/sitio/android/tasas.php': tasas_php,
         '/sitio/android/imprimirtasa.php': imprimir_tasa_php, '/sitio/android/fcm.php': fcm_php,
         '/sitio/android/activar.php': activar_php, '/sitio/android/clave.php': clave_php,
         '/sitio/android/estado.php': estado_php}
PERFIL = '/sitio/imagenes/perfil/'


class Manejador(BaseHTTPRequestHandler):
    nota = ''

    def do_GET(self):
        self.atender(b'')

    def do_POST(self):
        self.atender(self.rfile.read(int(self.headers.get('Content-Length') or 0)))

    def atender(self, cuerpo):
        url = urlsplit(self.path)
        self.base = 'http://%s/' % (self.headers.get('Host') or '%s:%d' % self.server.server_address[:2])
        self.f = {k: v[-1] for k, v in parse_qs(url.query + '&' + cuerpo.decode('utf-8', 'replace'),
                                                keep_blank_values=True).items()}
        with CANDADO:
            if url.path.startswith(PERFIL):
                r = servir_imagen('registrado/' + unquote(url.path[len(PERFIL):]))
            elif url.path in RUTAS:
                r = RUTAS[url.path](self)
            else:
                r = pagina(404, 'No encontrado', html.escape(url.path))
        if isinstance(r, dict):
            r = 200, 'application/json; charset=utf-8', json.dumps(r, ensure_ascii=False).encode('utf-8')
        self.send_response(r[0])
        self.send_header('Content-Type', r[1])
        self.send_header('Content-Length', str(len(r[2])))
        self.end_headers()
        self.wfile.write(r[2])

    def log_request(self, code='-', size='-'):
        partes = [self.command, urlsplit(self.path).path, self.nota, '->', str(code)]
        sys.stderr.write(' '.join(filter(None, partes)) + '\n')


def main():
    global BD, CLAVE, AJ
    p = argparse.ArgumentParser(description='Servidor de prueba del municipio para la app.')
    p.add_argument('--port', type=int, default=8080)
    p.add_argument('--host', default='127.0.0.1')
    p.add_argument('--db', default=os.path.join(AQUI, 'datos.sqlite'))
    p.add_argument('--clave', default='VarelaMovil2018', help='valor del parámetro k')
    a = p.parse_args()
    CLAVE, nueva = a.clave, not os.path.exists(a.db) or os.path.getsize(a.db) == 0
    BD = sqlite3.connect(a.db, check_same_thread=False, isolation_level=None)
    BD.row_factory = sqlite3.Row
    if nueva:
        sembrar(os.path.join(AQUI, 'datos.json'))
    AJ = dict(BD.execute('SELECT nombre, valor FROM ajustes').fetchall())
    servidor = ThreadingHTTPServer((a.host, a.port), Manejador)
    print(f'servidor escuchando en http://{a.host}:{servidor.server_address[1]}/', flush=True)
    try:
        servidor.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == '__main__':
    main()
