#!/usr/bin/env python3
"""Stand-in for the company's photo server, which can't be had here: a small working
replacement of the API that FotosAPIv2 describes, for running the app on this machine.
Items live in memory; received photos are stored on disk, in one folder per item.

    python3 stubs/fotos_api.py [--port 8080] [--storage DIR] [--versao 2.3.1]
"""
import argparse
import email.parser
import email.policy
import json
import os
import re
import tempfile
import threading
from datetime import datetime
from http.server import ThreadingHTTPServer, BaseHTTPRequestHandler
from urllib.parse import urlsplit, parse_qs

BASE = '/api/v2/'
CLIENTE = {'id': 1, 'nome': 'Cliente Padrão Ltda', 'nome_encurtado': 'PADRAO'}


class Store:
    def __init__(self, storage, versao):
        self.storage, self.versao = storage, versao
        self.itens = {}  # codigo -> Item
        self.lock = threading.Lock()
        agora = now()
        self.cliente = dict(CLIENTE, created_at=agora, updated_at=agora)

    def item(self, codigo, tipo):
        with self.lock:
            if codigo not in self.itens:
                agora = now()
                self.itens[codigo] = {
                    'id': len(self.itens) + 1, 'cliente': self.cliente, 'tipo': tipo,
                    'codigo': codigo, 'identificador': f'{tipo}-{codigo}', 'fotos': 0,
                    'diretorio': f'{self.cliente["nome_encurtado"]}/{codigo}',
                    'created_at': agora, 'updated_at': agora}
            return self.itens[codigo]

    def recentes(self, quantidade):
        with self.lock:
            itens = sorted(self.itens.values(), key=lambda i: (i['updated_at'], i['id']), reverse=True)
            return itens[:quantidade]

    def receber(self, item_id, nome, dados):
        with self.lock:
            item = next((i for i in self.itens.values() if i['id'] == item_id), None)
            if item is None:
                return None
            pasta = os.path.join(self.storage, item['diretorio'])
            os.makedirs(pasta, exist_ok=True)
            with open(os.path.join(pasta, os.path.basename(nome) or 'foto.jpg'), 'wb') as f:
                f.write(dados)
            item['fotos'] += 1
            item['updated_at'] = now()
            return item


def now():
    return datetime.now().strftime('%Y-%m-%d %H:%M:%S.%f')


class Handler(BaseHTTPRequestHandler):
    store = None

    def reply(self, code, body):
        data = json.dumps(body).encode()
        self.send_response(code)
        self.send_header('Content-Type', 'application/json; charset=utf-8')
        self.send_header('Content-Length', str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def route(self):
        url = urlsplit(self.path)
        query = {k: v[0] for k, v in parse_qs(url.query).items()}
        return url.path[len(BASE):] if url.path.startswith(BASE) else None, query

    def do_GET(self):
        path, query = self.route()
        if path == 'versao':
            self.reply(200, {'status': 'success', 'message': self.store.versao})
        elif path == 'item':
            if not query.get('codigo') or not query.get('tipo'):
                self.reply(400, {'code': 400, 'status': 'error', 'message': 'codigo e tipo são obrigatórios'})
            else:
                self.reply(200, self.store.item(query['codigo'], query['tipo']))
        elif path == 'itens':
            self.reply(200, self.store.recentes(int(query.get('quantidade', 30))))
        else:
            self.reply(404, {'code': 404, 'status': 'error', 'message': 'não encontrado'})

    def do_POST(self):
        path, query = self.route()
        if path != 'safe-upload':
            return self.reply(404, {'code': 404, 'status': 'error', 'message': 'não encontrado'})
        corpo = self.rfile.read(int(self.headers.get('Content-Length', 0)))
        mensagem = email.parser.BytesParser(policy=email.policy.HTTP).parsebytes(
            b'Content-Type: ' + self.headers.get('Content-Type', '').encode() + b'\r\n\r\n' + corpo)
        parte = next((p for p in mensagem.iter_parts() if p.get_param('name', header='content-disposition') == 'arquivo'), None) \
            if mensagem.is_multipart() else None
        if parte is None:
            return self.reply(400, {'code': 400, 'status': 'error', 'message': 'arquivo ausente'})
        item_id = query.get('item', '')
        item = self.store.receber(int(item_id), parte.get_filename() or '', parte.get_payload(decode=True)) \
            if re.fullmatch(r'\d+', item_id) else None
        if item is None:
            return self.reply(404, {'code': 404, 'status': 'error', 'message': 'item não encontrado'})
        self.reply(200, {'code': 200, 'status': 'success', 'message': f'{item["codigo"]}: {item["fotos"]} fotos'})


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument('--port', type=int, default=8080)
    parser.add_argument('--storage', default=None)
    parser.add_argument('--versao', default='2.3.1')
    args = parser.parse_args()
    Handler.store = Store(args.storage or tempfile.mkdtemp(prefix='fotos-'), args.versao)
    print(f'photo API stand-in on http://localhost:{args.port}{BASE}, storage {Handler.store.storage}', flush=True)
    ThreadingHTTPServer(('localhost', args.port), Handler).serve_forever()


if __name__ == '__main__':
    main()
