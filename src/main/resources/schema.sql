CREATE TABLE IF NOT EXISTS public.users (
	id bigserial PRIMARY KEY,
	fname text,
	lname text,
	email text UNIQUE,
	password text,
	phone text,
	address text,
	city text,
	state text,
	zip text,
	updatedate timestamp
);

CREATE TABLE IF NOT EXISTS public.documents (
	id bigserial PRIMARY KEY,
	user_id bigint REFERENCES public.users(id),
	filename text,
	filedata bytea,
	filesize integer,
	created_date timestamp,
	content_type text
);
