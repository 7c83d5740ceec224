-- Histórico de erros gravado por br.com.draneDex.log.InsertError
-- através de { call insert_erro(?, ?) } (PostgreSQL).
CREATE TABLE IF NOT EXISTS historico_erro (
	id       BIGSERIAL PRIMARY KEY,
	processo VARCHAR(255) NOT NULL,
	erro     TEXT,
	data     TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP
);

CREATE OR REPLACE FUNCTION insert_erro(p_processo VARCHAR, p_erro TEXT)
RETURNS void AS $$
	INSERT INTO historico_erro (processo, erro) VALUES (p_processo, p_erro);
$$ LANGUAGE sql;
